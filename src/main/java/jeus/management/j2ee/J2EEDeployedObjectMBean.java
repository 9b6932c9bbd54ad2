package jeus.management.j2ee;

/** The management interface of a deployed module. */
public interface J2EEDeployedObjectMBean {
    /** Whether the module's undeployment has begun. */
    boolean isUndeployed();
}
