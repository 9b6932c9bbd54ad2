package jeus.management.j2ee;

import java.util.ArrayDeque;
import java.util.Deque;

import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;

/** The state of one deployer's deployment, and the stack of deployments that a thread is working on. */
public class DeploymentContext {
    private static final ThreadLocal<Deque<DeploymentContext>> contexts = ThreadLocal.withInitial(ArrayDeque::new);

    private final AbstractDeployer owner;
    private boolean undeploymentByUserRequest;
    private boolean applicationChanged;

    public DeploymentContext(AbstractDeployer owner) {
        this.owner = owner;
    }

    public static void pushContext(DeploymentContext context) {
        contexts.get().push(context);
    }

    public static void popContext() {
        contexts.get().pop();
    }

    public void setUndeploymentByUserRequest(boolean userRequest) {
        undeploymentByUserRequest = userRequest;
    }

    /** No deployment of this server carries context data (such as the embeddable EJB container mode). */
    public Object getContextData(String key) {
        return null;
    }

    /** Undeployments here are never part of a failed or abnormal deployment. */
    public boolean isNormalUndeployment() {
        return true;
    }

    /** Applications are not redeployed in place here. */
    public boolean isUndeployingWhileRedeploying() {
        return false;
    }

    /** Whether the application differs from the image deployed before. */
    public void setApplicationChanged(boolean changed) {
        applicationChanged = changed;
    }

    public GracefulRedeploymentInformation getGracefulRedeploymentStatus() {
        return owner.getGracefulRedeploymentInformation();
    }
}
