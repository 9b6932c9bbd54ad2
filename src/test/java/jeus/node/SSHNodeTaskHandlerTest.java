/*
 * Integration tests for SSHNodeTaskHandler against an in-process loopback SSH server and a
 * temporary jeus.home. setUp builds that home from symbolic links to the project's bin and build
 * outputs, writes a domain.xml with two servers and two nodes on free ports, starts the SSH server
 * and loads the configuration; every test shares this static state, and tearDown removes the
 * links. Node fake has small scripts in place of startManagedServer and version, so argument
 * passing, exit-status mapping and version caching are checked without a real server. Node node1's
 * home starts empty, so starting server1 there goes through installing the product.
 */
package jeus.node;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.remote.JeusClientSocketFactory;
import jeus.node.exception.NoSuchNodeException;
import jeus.server.Server;
import jeus.server.ServerMBean;
import jeus.server.admin.ManagedServerState;
import jeus.tool.console.model.TabularData;

/** A node is an in-process SSH server on loopback whose home is a temporary folder. */
class SSHNodeTaskHandlerTest {
    @TempDir
    static Path root;
    static Path home;
    static Path fake;
    static SshServer sshd;
    static int adminPort;
    static int server1Port;

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed on return, so the port is
     * released before it is used.
     */
    static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /**
     * Creates the parent directories, then writes an sh script with a shebang and rwxr-xr-x so the
     * SSH shell can run it directly.
     */
    static void script(Path file, String body) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    /**
     * Builds a server element whose base listener b is on loopback; node is a node element or an
     * empty string for a server with no node.
     */
    static String server(String name, int port, String node) {
        return "<server><name>" + name + "</name><listeners><base>b</base><listener><name>b</name><listen-address>"
                + "127.0.0.1</listen-address><listen-port>" + port + "</listen-port></listener></listeners>" + node + "</server>";
    }

    /**
     * Reads sshd's bound port, so sshd must be running first; the jeus-home is root/name, e.g.
     * root/node1, where the server1 pid file is later looked for.
     */
    static String node(String name) {
        return "<node><name>" + name + "</name><host>127.0.0.1</host><ssh-port>" + sshd.getPort()
                + "</ssh-port><user>jeus</user><password>pw</password><jeus-home>" + root.resolve(name) + "</jeus-home></node>";
    }

    /**
     * Relative to the working directory and linked into home under the same relative names;
     * tearDown deletes exactly these links.
     */
    static final String[] LINKS = {"bin", "target/classes", "target/lib"};

    /** jeus.home: links to the project's bin and the build's classes and jars, and files the zip leaves out. */
    @BeforeAll
    static void setUp() throws Exception {
        home = root.resolve("home");
        // target must exist before the target/classes and target/lib links can be created inside
        // it.
        Files.createDirectories(home.resolve("target"));
        for (String link : LINKS) {
            Files.createSymbolicLink(home.resolve(link), Path.of(link).toAbsolutePath());
        }
        // An empty directory, lib/jeus.properties and lib/only holding only nd_config.zip let the
        // zip test check that excluded files are dropped while their directories still appear as
        // entries.
        Files.createDirectories(home.resolve("lib/empty"));
        Files.writeString(home.resolve("lib/jeus.properties"), "");
        Files.writeString(Files.createDirectories(home.resolve("lib/only")).resolve("nd_config.zip"), "");
        fake = root.resolve("fake");
        // Each argument goes on its own line into ../args, relative to the current directory, and
        // the script exits with 11, which the test expects to map to STANDBY.
        script(fake.resolve("bin/startManagedServer"), "printf '%s\\n' \"$@\" > ../args; exit 11");
        // Finds version.txt through $0, next to bin; while the file is absent cat fails, which the
        // version test relies on.
        script(fake.resolve("bin/version"), "cat \"$(dirname \"$0\")/../version.txt\"");

        // Port 0 binds any free port; node() reads it, so sshd is started before domain.xml is
        // written.
        sshd = LoopbackSshServer.start(0, "jeus", "pw");
        adminPort = freePort();
        server1Port = freePort();
        Path config = Files.createDirectories(home.resolve("domains/nd/config"));
        Files.writeString(config.resolve("domain.xml"), "<domain><name>nd</name><servers>" + server("adminServer", adminPort, "")
                + server("server1", server1Port, "<node-name>node1</node-name>") + "</servers><nodes>"
                + node("node1") + node("fake") + "</nodes></domain>");
        System.setProperty("jeus.home", home.toString());
        JEUSConfigurationRoot.load("nd", "adminServer");
    }

    @AfterAll
    static void tearDown() throws Exception {
        sshd.stop();
        for (String link : LINKS) {
            Files.delete(home.resolve(link));
        }
    }

    @Test
    void startServerInstallsTheProductSendsTheConfigurationAndStartsTheServerOnItsNode() throws Exception {
        // Boots the admin server in this JVM; the finally block shuts it down even if an assertion
        // fails.
        Server admin = Server.boot("nd", "adminServer", false);
        Path pid = root.resolve("node1/domains/nd/servers/server1/pid");
        try (JMXConnector console = JeusClientSocketFactory.connect("127.0.0.1", adminPort, "admin", "secret")) {
            TabularData table = (TabularData) ((List<?>) JMX.newMBeanProxy(console.getMBeanServerConnection(),
                    new ObjectName("jeus:j2eeType=J2EEServer,name=adminServer"), ServerMBean.class)
                    .execute(new String[] {"start-server", "-server", "server1"}).getData()).get(0);
            // One row for server1: its state after starting and the version reported from node1.
            assertEquals(List.of(List.of(ManagedServerState.RUNNING, "JEUS 1.0")), table.getRows());
            try (JMXConnector server1 = JeusClientSocketFactory.connect("127.0.0.1", server1Port, null, null)) {
                assertEquals("RUNNING", server1.getMBeanServerConnection().getAttribute(
                        new ObjectName("jeus:j2eeType=J2EEServer,name=server1"), "State"));
            }
        } finally {
            // server1 runs as a separate process on node1, and its pid file is the handle used to
            // stop it; waiting up to 30 seconds for exit keeps it from outliving the test.
            if (Files.exists(pid)) {
                ProcessHandle server1 = ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).orElseThrow();
                server1.destroy();
                server1.onExit().get(30, TimeUnit.SECONDS);
            }
            admin.shutdown();
        }
    }

    @Test
    void argumentsAreQuotedOnTheCommandLineAndExitStatusesMapToStates() throws Exception {
        SSHNodeTaskHandler nodeManager = SSHNodeTaskHandler.getNodeManager();
        Node node = NodeTaskHandler.getInstance().getNode("fake");
        // The values hold a single quote, a double quote, a space and embedded quotes, so the
        // exact list read back shows each reached the script as one unchanged word; the script's
        // exit 11 comes back as STANDBY.
        assertEquals(ManagedServerState.STANDBY, nodeManager.runStartManagedServerCommand(
                node, "it's", "nd", "s\"1", "u 1", "p'w'", true, false, false));
        assertEquals(List.of("-dasurl", "it's", "-domain", "nd", "-server", "s\"1", "-force", "-bootNM", "-u", "u 1", "-p", "p'w'"),
                Files.readAllLines(fake.resolve("args")));
        // "10" maps to RUNNING but "10\n" to FAILED, so the output is compared exactly without
        // trimming.
        assertEquals(ManagedServerState.RUNNING, nodeManager.getServerStateFromOutput("10"));
        assertEquals(ManagedServerState.FAILED, nodeManager.getServerStateFromOutput("10\n"));
        // An empty password with these flags raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> nodeManager.runStartManagedServerCommand(
                node, "u", "nd", "s1", "u", "", false, false, true));
        assertThrows(NoSuchNodeException.class, () -> NodeTaskHandler.getInstance().getNode("node9"));
    }

    @Test
    void theProductZipHoldsTheHomesFilesButNotTheExcludedOnesAndIsBuiltOncePerProcessUnlessItFailed() throws Exception {
        SSHNodeTaskHandler nodeManager = SSHNodeTaskHandler.getNodeManager();
        String prefix = home + File.separator;
        // Resets the once-per-process flag so this test builds the zip itself whatever the test
        // order.
        SSHNodeTaskHandler.isJeusZipFileMade.set(false);
        // The dangling link makes the build fail with IOException; the next call still builds,
        // showing a failure leaves the flag unset.
        Path unreadable = Files.createSymbolicLink(home.resolve("lib/unreadable"), home.resolve("missing"));
        assertThrows(IOException.class, () -> nodeManager.makeZipFile(new String[] {prefix + "lib"}));
        Files.delete(unreadable);
        nodeManager.makeZipFile(new String[] {prefix + "bin", prefix + "lib", prefix + "target"});
        // Already built, so this call leaves jeus.zip alone; had it rebuilt from lib only, the bin
        // and target entries asserted below would be missing.
        nodeManager.makeZipFile(new String[] {prefix + "lib"});
        try (ZipFile zip = new ZipFile(home.resolve("jeus.zip").toFile())) {
            Set<String> names = zip.stream().map(ZipEntry::getName).collect(Collectors.toSet());
            // Entry names are relative to home, directories end with a slash, and linked
            // directories are followed into their targets.
            assertTrue(names.containsAll(List.of("bin/startManagedServer", "lib/empty/", "lib/only/",
                    "target/classes/jeus/server/Server.class")));
            assertFalse(names.contains("lib/jeus.properties") || names.contains("lib/only/nd_config.zip"));
        }
    }

    @Test
    void theVersionIsCachedPerStartTimeButAFailureIsNot() throws Exception {
        SSHNodeTaskHandler nodeManager = SSHNodeTaskHandler.getNodeManager();
        Node node = NodeTaskHandler.getInstance().getNode("fake");
        // With no version.txt the script fails and "-" is returned; this result is not cached, so
        // the next call with start time 1 runs the script again.
        assertEquals("-", nodeManager.getJeusVersionWithStartedTime(node, 1));
        Files.writeString(fake.resolve("version.txt"), "1.0\n");
        assertEquals("1.0", nodeManager.getJeusVersionWithStartedTime(node, 1));
        Files.writeString(fake.resolve("version.txt"), "2.0\n");
        // Start time 1 still returns the cached 1.0 after the file changed; start time 2 is a new
        // key, so 2.0 is read.
        assertEquals("1.0", nodeManager.getJeusVersionWithStartedTime(node, 1));
        assertEquals("2.0", nodeManager.getJeusVersionWithStartedTime(node, 2));
    }
}
