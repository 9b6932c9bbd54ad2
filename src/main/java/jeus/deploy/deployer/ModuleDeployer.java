package jeus.deploy.deployer;

import java.io.File;

import jeus.management.j2ee.J2EEDeployedObject;

/** The deployer of one module: standalone, or a part of an EAR. */
public abstract class ModuleDeployer extends AbstractDeployer {
    protected ModuleDeployer(J2EEDeployedObject j2EEDeployedObject) {
        super(j2EEDeployedObject);
    }

    /** The deployer of the EAR that holds this module; null for a standalone module, the only kind deployed here. */
    public EARDeployer getEARDeployer() {
        return null;
    }

    public boolean isBelongToEAR() {
        return getEARDeployer() != null;
    }

    /** The module's URI in its EAR; a standalone module's file name. */
    public String getModuleUri() {
        return new File(applicationPath).getName();
    }

    /** What requests reach the module by: a web module's context path. */
    public abstract String getRequestInfo();
}
