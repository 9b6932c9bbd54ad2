package jeus.deploy.deployer.description;

/** Side-by-side redeployment of versions by packaged time: not supported, since this server deploys each application once. */
public class GracefulRedeploymentInformation {
    public boolean isGracefulRedeploymentSupported() {
        return false;
    }

    public String getApplicationPackagedTime() {
        return null;
    }
}
