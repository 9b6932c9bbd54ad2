/*
 * A mutable holder that a caller fills with a deployed application's description, state, MBean
 * name, time and targets. The class has setters only, and allTarget can be turned on but never
 * back off.
 */
package jeus.deploy.deployer.description;

import java.util.List;

import javax.management.ObjectName;

import jeus.deploy.deployer.state.ApplicationState;

/** What the administration lists about a deployed application: its description, state, MBean and targets. */
public class DeployedApplicationInformation {
    private ApplicationDeploymentDescription deploymentDescription;
    private ApplicationState applicationState;
    private ObjectName objectName;
    private String applicationTime;
    /**
     * False until setAllTarget is called, and nothing clears it.
     */
    private boolean allTarget;
    private List<String> serverTargets;
    /**
     * Both target lists are stored as given rather than copied, so later changes the caller makes
     * to them show here.
     */
    private List<String> clusterTargets;
    private boolean excludesDomainAdminServerFromAllTarget;
    private String virtualHostTarget;

    public void setDeploymentDescription(ApplicationDeploymentDescription deploymentDescription) {
        this.deploymentDescription = deploymentDescription;
    }

    public void setApplicationState(ApplicationState applicationState) {
        this.applicationState = applicationState;
    }

    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }

    public void setApplicationTime(String applicationTime) {
        this.applicationTime = applicationTime;
    }

    public void setAllTarget() {
        allTarget = true;
    }

    public void setServerTargets(List<String> serverTargets) {
        this.serverTargets = serverTargets;
    }

    public void setClusterTargets(List<String> clusterTargets) {
        this.clusterTargets = clusterTargets;
    }

    public void setExcludesDomainAdminServerFromAllTarget(boolean exclude) {
        excludesDomainAdminServerFromAllTarget = exclude;
    }

    public void setVirtualHostTarget(String virtualHostTarget) {
        this.virtualHostTarget = virtualHostTarget;
    }
}
