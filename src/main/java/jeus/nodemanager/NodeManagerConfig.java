package jeus.nodemanager;

/**
 * Where the node manager of this machine listens, the SSH server that nodes are driven through:
 * system properties jeus.nodemanager.host (default localhost) and jeus.nodemanager.port (22).
 */
public class NodeManagerConfig {
    private static final NodeManagerConfig instance = new NodeManagerConfig();

    public static NodeManagerConfig getInstance() {
        return instance;
    }

    public String getHost() {
        return System.getProperty("jeus.nodemanager.host", "localhost");
    }

    public int getPort() {
        return Integer.getInteger("jeus.nodemanager.port", 22);
    }
}
