package jeus.util.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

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

        /** Where deployed applications' workspaces are, under the server's runtime folder. */
        public String getDeployedDirPath() {
            return new File(getServerHome(), "deployed").getAbsolutePath();
        }
    }

    /** The domain of the running server. */
    public static class DomainContext {
        private final File domainHome;

        DomainContext(File domainHome) {
            this.domainHome = domainHome;
        }

        /** domains/<domain> under jeus.home. */
        public File getDomainHome() {
            return domainHome;
        }

        /** Where applications sent from the administration server are kept (canonical). */
        public String getDownloadedAppDirName() {
            return canonical(".downloaded" + File.separator + "applications");
        }

        public String getDownloadedStagingDirName() {
            return canonical(".downloaded" + File.separator + "staging");
        }

        private String canonical(String path) {
            try {
                return new File(domainHome, path).getCanonicalPath();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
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

    /** @throws IllegalStateException outside a server */
    public static DomainContext currentDomain() {
        return new DomainContext(currentServerContext().getServerHome().getParentFile().getParentFile());
    }

    /** This server runs on its own, not embedded in another program. */
    public static boolean isEmbeddedContainer() {
        return false;
    }

    public static boolean isRunningInServer() {
        return serverContext != null;
    }

    public static String getCurrentServerName() {
        ServerContext context = serverContext;
        return context == null ? null : context.serverName;
    }
}
