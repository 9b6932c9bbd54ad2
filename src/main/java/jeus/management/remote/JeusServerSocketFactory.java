package jeus.management.remote;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

/**
 * Serves the JMX RMI connector and its registry on the base port: RMI accepts the sockets that the
 * base unified transport took for the JMX protocol.
 */
public class JeusServerSocketFactory implements RMIServerSocketFactory {
    private final BlockingQueue<Socket> accepted = new LinkedBlockingQueue<>();
    private final int port;
    private Registry registry;
    private JMXConnectorServer connectorServer;

    public JeusServerSocketFactory(int port) {
        this.port = port;
    }

    /** Hands over a socket whose protocol byte has been read. */
    public void accept(Socket socket) {
        accepted.add(socket);
    }

    /** Starts the registry and the connector of the platform MBeanServer; returns the service URL. */
    public String startConnector(String host) throws IOException {
        JeusClientSocketFactory clientSocketFactory = new JeusClientSocketFactory();
        registry = LocateRegistry.createRegistry(port, clientSocketFactory, this);
        Map<String, Object> env = new HashMap<>();
        env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, clientSocketFactory);
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, this);
        env.put(JeusClientSocketFactory.JNDI_SOCKET_FACTORY, clientSocketFactory);
        // Sign-in is not checked: the user named in the credentials becomes the connection's principal;
        // the credentials stay with it for commands that act as that user (start-server).
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> new Subject(true,
                Set.of(new JMXPrincipal(credentials instanceof String[] ? ((String[]) credentials)[0] : "anonymous")),
                Set.of(), credentials instanceof String[] ? Set.of(credentials) : Set.of()));
        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
                JeusClientSocketFactory.serviceURL(host, port), env, ManagementFactory.getPlatformMBeanServer());
        connectorServer.start();
        return connectorServer.getAddress().toString();
    }

    public void stopConnector() throws IOException {
        try {
            if (connectorServer != null) connectorServer.stop();
        } finally {
            try {
                if (registry != null) UnicastRemoteObject.unexportObject(registry, true);
            } catch (NoSuchObjectException ignored) {
                // already gone
            }
        }
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return new ServerSocket() {
            @Override
            public Socket accept() throws IOException {
                while (!isClosed()) {
                    try {
                        Socket socket = accepted.poll(200, TimeUnit.MILLISECONDS);
                        if (socket != null) return socket;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                throw new SocketException("Socket is closed");
            }

            @Override
            public int getLocalPort() {
                return JeusServerSocketFactory.this.port;
            }
        };
    }
}
