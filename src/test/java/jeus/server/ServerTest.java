/*
 * Tests Server.boot and shutdown against a domain.xml written into a temporary jeus.home.
 * writeDomain is public and static so other tests can reuse it; it picks a free port and takes the
 * name of the base listener, so one test boots normally and another names a listener that does not
 * exist. The first test checks JMX on the base port, teardown and the server log; the second
 * checks that failed boots leave no instance.
 */
package jeus.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.management.remote.JeusClientSocketFactory;

public class ServerTest {
    @TempDir
    Path home;

    /** Writes domains/test/config/domain.xml with server s1 (logger jeus) on a free loopback port, as jeus.home. */
    public static int writeDomain(Path home, String baseListener) throws IOException {
        int port;
        // Port 0 yields a free port, released again before boot binds it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Path config = Files.createDirectories(home.resolve("domains/test/config"));
        Files.writeString(config.resolve("domain.xml"), "<domain><name>test</name><servers><server><name>s1</name>"
                + "<listeners><base>" + baseListener + "</base><listener><name>base</name>"
                + "<listen-address>127.0.0.1</listen-address><listen-port>" + port + "</listen-port></listener>"
                + "</listeners><system-logging><name>jeus</name></system-logging></server></servers></domain>");
        // A system property, so it stays in effect for later boots in the same JVM until
        // overwritten.
        System.setProperty("jeus.home", home.toString());
        return port;
    }

    @Test
    void bootServesJmxOnTheBasePortAndShutdownClosesIt() throws Exception {
        int port = writeDomain(home, "base");
        Server server = Server.boot("test", "s1", false);
        try (JMXConnector connector = JeusClientSocketFactory.connect("127.0.0.1", port, null, null)) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            assertEquals("RUNNING", connection.getAttribute(new ObjectName("jeus:j2eeType=J2EEServer,name=s1"), "State"));
        } finally {
            server.shutdown();
        }
        // After shutdown there is no instance and the base port refuses connections, so connect
        // throws IOException.
        assertNull(Server.getInstance());
        assertThrows(IOException.class, () -> JeusClientSocketFactory.connect("127.0.0.1", port, null, null).close());
        // The log is named after the server and kept under servers/s1/logs in the domain.
        assertEquals(true, Files.exists(home.resolve("domains/test/servers/s1/logs/s1.log")));
    }

    @Test
    void bootFailsWithoutTheNamedBaseListenerAndLeavesNoServer() throws Exception {
        writeDomain(home, "missing");
        // The only listener is named base, so naming missing as base fails; an unknown server name
        // fails the same way.
        assertThrows(IllegalArgumentException.class, () -> Server.boot("test", "s1", false));
        assertThrows(IllegalArgumentException.class, () -> Server.boot("test", "unknown", false));
        assertNull(Server.getInstance());
    }
}
