package jeus.deploy.deployer.description.type;

/** Whether a module's class loader is its own (ISOLATED) or shared with the other modules of its application. */
public enum ClassLoading {
    ISOLATED, SHARED
}
