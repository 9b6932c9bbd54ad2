package jeus.deploy.deployer;

import jeus.management.j2ee.J2EEDeployedObject;

/** The deployer of an enterprise application (EAR) and its modules; EARs are not deployed by this server yet. */
public abstract class EARDeployer extends AbstractDeployer {
    protected EARDeployer(J2EEDeployedObject j2EEDeployedObject) {
        super(j2EEDeployedObject);
    }
}
