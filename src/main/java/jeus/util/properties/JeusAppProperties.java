package jeus.util.properties;

/** Deployment settings, from system properties. */
public class JeusAppProperties {
    /** Seconds that an undeployment waits for the application's work to end; 0: no limit. */
    public static int DEFAULT_GRACEFUL_UNDEPLOYMENT_TIMEOUT = Integer.getInteger("jeus.app.gracefulUndeploymentTimeout", 30);

    /** Whether undeploying removes the application's generated and workspace files. */
    public static boolean CLEANUP_DEPLOYED_IMAGE = Boolean.parseBoolean(System.getProperty("jeus.app.cleanupDeployedImage", "true"));
}
