package jeus.management.remote;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Connects JMX clients to a server's base port: each socket first names the JMX protocol, so the
 * registry and the connector are reached through the base unified transport.
 */
public class JeusClientSocketFactory implements RMIClientSocketFactory, Serializable {
    private static final long serialVersionUID = 1L;

    public static final byte PROTOCOL = 'J';

    /** Environment key of the JNDI RMI provider for the socket factory of registry lookups. */
    static final String JNDI_SOCKET_FACTORY = "com.sun.jndi.rmi.factory.socket";

    public static JMXServiceURL serviceURL(String host, int port) throws IOException {
        return new JMXServiceURL("service:jmx:rmi://" + host + ":" + port + "/jndi/rmi://" + host + ":" + port + "/jmxrmi");
    }

    /** @param user null to connect as an anonymous user; sign-in is not checked */
    public static JMXConnector connect(String host, int port, String user, String password) throws IOException {
        Map<String, Object> env = new HashMap<>();
        env.put(JNDI_SOCKET_FACTORY, new JeusClientSocketFactory());
        if (user != null) {
            env.put(JMXConnector.CREDENTIALS, new String[] {user, password});
        }
        return JMXConnectorFactory.connect(serviceURL(host, port), env);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        socket.getOutputStream().write(PROTOCOL);
        return socket;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JeusClientSocketFactory;
    }

    @Override
    public int hashCode() {
        return JeusClientSocketFactory.class.hashCode();
    }
}
