package jeus.management.remote;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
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

    public static JMXConnector connect(String host, int port) throws IOException {
        return JMXConnectorFactory.connect(serviceURL(host, port),
                Map.of(JNDI_SOCKET_FACTORY, new JeusClientSocketFactory()));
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
