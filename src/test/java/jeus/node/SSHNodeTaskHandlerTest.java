package jeus.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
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
import jeus.tool.console.executor.CommandException;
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

    static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    static void script(Path file, String body) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "#!/bin/sh\n" + body + "\n");
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    static String server(String name, int port, String node) {
        return "<server><name>" + name + "</name><listeners><base>base</base><listener><name>base</name>"
                + "<listen-address>127.0.0.1</listen-address><listen-port>" + port + "</listen-port></listener></listeners>"
                + node + "</server>";
    }

    static String node(String name, Path nodeHome) {
        return "<node><name>" + name + "</name><host>127.0.0.1</host><ssh-port>" + sshd.getPort()
                + "</ssh-port><user>jeus</user><password>pw</password><jeus-home>" + nodeHome + "</jeus-home></node>";
    }

    /** jeus.home has copies of the node scripts, target/classes and target/lib of the build, and files the zip leaves out. */
    @BeforeAll
    static void setUp() throws Exception {
        Path project = Path.of("").toAbsolutePath();
        home = root.resolve("home");
        for (String name : new String[] {"startManagedServer", "version"}) {
            script(home.resolve("bin/" + name), Files.readString(project.resolve("bin/" + name)));
        }
        Files.writeString(home.resolve("bin/jeus.properties"), "");
        Files.createDirectories(home.resolve("lib/empty"));
        Files.writeString(Files.createDirectories(home.resolve("lib/only")).resolve("nd_config.zip"), "");
        Files.createDirectories(home.resolve("target"));
        Files.createSymbolicLink(home.resolve("target/classes"), project.resolve("target/classes"));
        Files.createSymbolicLink(home.resolve("target/lib"), project.resolve("target/lib"));
        fake = root.resolve("fake");
        script(fake.resolve("bin/startManagedServer"), "printf '%s\\n' \"$@\" > ../args; exit 11");
        script(fake.resolve("bin/version"), "cat \"$(dirname \"$0\")/../version.txt\"");

        sshd = LoopbackSshServer.start(0, "jeus", "pw");
        adminPort = freePort();
        server1Port = freePort();
        Path config = Files.createDirectories(home.resolve("domains/nd/config"));
        Files.writeString(config.resolve("domain.xml"), "<domain><name>nd</name><servers>" + server("adminServer", adminPort, "")
                + server("server1", server1Port, "<node-name>node1</node-name>") + "</servers><nodes>"
                + node("node1", root.resolve("node1")) + node("fake", fake) + "</nodes></domain>");
        System.setProperty("jeus.home", home.toString());
        JEUSConfigurationRoot.load("nd", "adminServer");
    }

    @AfterAll
    static void tearDown() throws Exception {
        sshd.stop();
        Files.delete(home.resolve("target/classes"));
        Files.delete(home.resolve("target/lib"));
    }

    @Test
    void startServerInstallsTheProductSendsTheConfigurationAndStartsTheServerOnItsNode() throws Exception {
        Server admin = Server.boot("nd", "adminServer", false);
        Path pid = root.resolve("node1/domains/nd/servers/server1/pid");
        ObjectName adminName = new ObjectName("jeus:j2eeType=J2EEServer,name=adminServer");
        String[] startServer1 = {"start-server", "-server", "server1"};
        try (JMXConnector console = JeusClientSocketFactory.connect("127.0.0.1", adminPort, "admin", "secret");
             JMXConnector anonymous = JeusClientSocketFactory.connect("127.0.0.1", adminPort, null, null)) {
            CommandException noPassword = assertThrows(CommandException.class, () -> JMX.newMBeanProxy(
                    anonymous.getMBeanServerConnection(), adminName, ServerMBean.class).execute(startServer1));
            assertEquals("A user name and a password are needed to start a server on a node.", noPassword.getMessage());
            assertFalse(Files.exists(root.resolve("node1")));

            ServerMBean adminConsole = JMX.newMBeanProxy(console.getMBeanServerConnection(), adminName, ServerMBean.class);
            TabularData table = (TabularData) ((List<?>) adminConsole.execute(startServer1).getData()).get(0);
            assertEquals(List.of(List.of(ManagedServerState.RUNNING, "JEUS 1.0")), table.getRows());
            try (JMXConnector server1 = JeusClientSocketFactory.connect("127.0.0.1", server1Port, null, null)) {
                assertEquals("RUNNING", server1.getMBeanServerConnection().getAttribute(
                        new ObjectName("jeus:j2eeType=J2EEServer,name=server1"), "State"));
            }
        } finally {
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
        assertEquals(ManagedServerState.STANDBY, nodeManager.runStartManagedServerCommand(
                node, "it's", "nd", "s\"1", "u 1", "p'w'", true, false, false));
        assertEquals(List.of("-dasurl", "it's", "-domain", "nd", "-server", "s\"1", "-force", "-bootNM", "-u", "u 1", "-p", "p'w'"),
                Files.readAllLines(fake.resolve("args")));
        assertEquals(ManagedServerState.RUNNING, nodeManager.getServerStateFromOutput("10"));
        assertEquals(ManagedServerState.FAILED, nodeManager.getServerStateFromOutput("10\n"));
        assertEquals(ManagedServerState.FAILED, nodeManager.getServerStateFromOutput("1"));
        assertThrows(IllegalArgumentException.class, () -> nodeManager.runStartManagedServerCommand(
                node, "u", "nd", "s1", "u", "", false, false, true));
        NoSuchNodeException unknown = assertThrows(NoSuchNodeException.class, () -> NodeTaskHandler.getInstance().getNode("node9"));
        assertEquals("Node node9 does not exist in the domain.", unknown.getMessage());
    }

    @Test
    void theProductZipHoldsTheHomesFilesButNotTheExcludedOnesAndIsBuiltOncePerProcess() throws Exception {
        SSHNodeTaskHandler nodeManager = SSHNodeTaskHandler.getNodeManager();
        String prefix = home + File.separator;
        nodeManager.makeZipFile(new String[] {prefix + "bin", prefix + "lib", prefix + "target"});
        nodeManager.makeZipFile(new String[] {prefix + "lib"});
        try (ZipFile zip = new ZipFile(home.resolve("jeus.zip").toFile())) {
            Set<String> names = zip.stream().map(ZipEntry::getName).collect(Collectors.toSet());
            assertTrue(names.containsAll(List.of("bin/startManagedServer", "bin/version", "lib/empty/", "lib/only/",
                    "target/classes/jeus/server/Server.class")), names::toString);
            assertFalse(names.contains("bin/jeus.properties"));
            assertFalse(names.contains("lib/only/nd_config.zip"));
        }
    }

    @Test
    void theVersionIsCachedPerStartTimeButAFailureIsNot() throws Exception {
        SSHNodeTaskHandler nodeManager = SSHNodeTaskHandler.getNodeManager();
        Node node = NodeTaskHandler.getInstance().getNode("fake");
        assertEquals("-", nodeManager.getJeusVersionWithStartedTime(node, 1));
        Files.writeString(fake.resolve("version.txt"), "1.0\n");
        assertEquals("1.0", nodeManager.getJeusVersionWithStartedTime(node, 1));
        Files.writeString(fake.resolve("version.txt"), "2.0\n");
        assertEquals("1.0", nodeManager.getJeusVersionWithStartedTime(node, 1));
        assertEquals("2.0", nodeManager.getJeusVersionWithStartedTime(node, 2));
    }
}
