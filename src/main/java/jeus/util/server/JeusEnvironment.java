package jeus.util.server;

import java.io.File;

/** Where this JVM runs: the server that the running Server set, or none outside a server. */
public class JeusEnvironment {
    private static volatile ServerContext serverContext;

    public static class ServerContext {
        private final String domainName;
        private final String serverName;
        private final int listenPort;

        ServerContext(String domainName, String serverName, int listenPort) {
            this.domainName = domainName;
            this.serverName = serverName;
            this.listenPort = listenPort;
        }

        /** The base listener's port. */
        public int getListenPort() {
            return listenPort;
        }

        /** No cloud platform is supported: servers are always declared in domain.xml. */
        public boolean isCloudMode() {
            return false;
        }

        /** The server's runtime folder, domains/<domain>/servers/<server> under jeus.home. */
        public File getServerHome() {
            return new File(System.getProperty("jeus.home", "."),
                    "domains" + File.separator + domainName + File.separator + "servers" + File.separator + serverName);
        }
    }

    public static void setCurrentServer(String domainName, String serverName, int listenPort) {
        serverContext = serverName == null ? null : new ServerContext(domainName, serverName, listenPort);
    }

    /** @throws IllegalStateException outside a server */
    public static ServerContext currentServerContext() {
        ServerContext context = serverContext;
        if (context == null) {
            throw new IllegalStateException("not running in a server");
        }
        return context;
    }

    public static String getCurrentServerName() {
        ServerContext context = serverContext;
        return context == null ? null : context.serverName;
    }
}
