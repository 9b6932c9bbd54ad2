package jeus.deploy.deployer;

import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.management.j2ee.J2EEDeployedObject;

/** The deployer of a shared library that applications name as dependent; libraries are not deployed by this server yet. */
public abstract class LibraryDeployer extends AbstractDeployer {
    protected LibraryDeployer(J2EEDeployedObject j2EEDeployedObject) {
        super(j2EEDeployedObject);
    }

    /** Records that the application uses this library. */
    public abstract void addApplicationDescription(ApplicationDeploymentDescription description);

    public abstract void removeApplicationDescription(ApplicationDeploymentDescription description);
}
