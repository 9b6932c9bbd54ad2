package jeus.deploy;

import javax.enterprise.deploy.spi.TargetModuleID;

/** The deployment-tool id of a module inside an EAR; standalone modules, the only ones deployed here, have none. */
public abstract class TargetModuleIDImpl implements TargetModuleID {
}
