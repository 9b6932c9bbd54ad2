package jeus.deploy.deployer.description;

/**
 * Side-by-side redeployment of application versions keyed by their packaged time. This server deploys
 * each application once, so it is not supported and there is no packaged time.
 */
public class GracefulRedeploymentInformation {
    public boolean isGracefulRedeploymentSupported() {
        return false;
    }

    public String getApplicationPackagedTime() {
        return null;
    }
}
