/*
 * Boots one server from a temporary domain that gains two clusters and an empty session-cluster
 * section, then runs modify-session-configuration through the server MBean's execute call over an
 * admin JMX connection. Each test sends an argument list through msc or rows and checks the
 * returned table rows, often together with the domain.xml text on disk. All tests share the one
 * server and domain file, so a config or scope one test leaves behind is still there for the
 * others.
 */
package jeus.tool.console.command.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.management.remote.JeusClientSocketFactory;
import jeus.server.Server;
import jeus.server.ServerMBean;
import jeus.server.ServerTest;
import jeus.server.service.internal.ConfigurationManagerMBean;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.model.TabularData;

/** modify-session-configuration run through the server's console MBean, as bin/console runs it. */
class ModifySessionConfigCommandTest {
    /**
     * Static, so one directory serves the whole class and exists before boot runs.
     */
    @TempDir
    static Path home;
    static Server server;
    static JMXConnector admin;
    static ServerMBean console;
    static int port;

    @BeforeAll
    static void boot() throws Exception {
        // The returned port is the one both the admin and the second-user connections use.
        port = ServerTest.writeDomain(home, "base");
        Path xml = home.resolve("domains/test/config/domain.xml");
        // The clusters and session-cluster section are spliced in right after the servers element.
        // Both c1 and c2 list s1 as a member.
        Files.writeString(xml, Files.readString(xml).replace("</servers>", "</servers><clusters>"
                + "<cluster><name>c1</name><servers><server-name>s1</server-name></servers></cluster>"
                + "<cluster><name>c2</name><servers><server-name>s1</server-name></servers></cluster></clusters>"
                + "<session-cluster><common-cluster-config/><specific-scope-clusters/></session-cluster>"));
        // Booting comes after the XML edit, so the server starts with the clusters c1 and c2 and
        // the session-cluster section in its domain.
        server = Server.boot("test", "s1", false);
        admin = JeusClientSocketFactory.connect("127.0.0.1", port, "admin", "secret");
        // The proxy for the J2EEServer MBean named s1; msc sends every command line through it.
        console = JMX.newMBeanProxy(admin.getMBeanServerConnection(), new ObjectName("jeus:j2eeType=J2EEServer,name=s1"), ServerMBean.class);
    }

    @AfterAll
    static void stop() throws Exception {
        // The client connection is closed before the server it talks to shuts down.
        admin.close();
        server.shutdown();
    }

    /**
     * The command name goes first, so msc("-cluster", "c1") sends modify-session-configuration
     * -cluster c1. The cast is unchecked because the result's data is not typed. A command that
     * fails as a whole throws CommandException instead of returning tables.
     */
    @SuppressWarnings("unchecked")
    static List<TabularData> msc(String... args) throws CommandException {
        List<String> line = new ArrayList<>(List.of("modify-session-configuration"));
        line.addAll(List.of(args));
        return (List<TabularData>) console.execute(line.toArray(new String[0])).getData();
    }

    /**
     * All tables' rows go into one list, so table boundaries are lost. Status messages arrive as
     * one-element rows.
     */
    static List<List<Object>> rows(String... args) throws CommandException {
        List<List<Object>> rows = new ArrayList<>();
        msc(args).forEach(table -> rows.addAll(table.getRows()));
        return rows;
    }

    /**
     * The file is read again on every call, so checks see what the latest command wrote.
     */
    static String domainXml() throws Exception {
        return Files.readString(home.resolve("domains/test/config/domain.xml"));
    }

    @Test
    void basicSettingsChangeInDomainXmlAndNoTargetFails() throws Exception {
        // Change rows read option, old value, new value. The cluster-mode row keeps the typed
        // "domain_wide", while the sticky-encoding row shows "raw" as RAW.
        List<TabularData> tables = msc("-basic", "-cluster-mode", "domain_wide", "-sticky-encoding", "raw");
        assertEquals(List.of(List.of("cluster-mode", "DEFAULT", "domain_wide"), List.of("sticky-encoding", "BASE64", "RAW")),
                tables.get(0).getRows());
        // In the second table, the cluster-mode row lists DOMAIN_WIDE first and DEFAULT second.
        assertEquals(List.of("cluster-mode", "DOMAIN_WIDE", "DEFAULT"), tables.get(1).getRows().get(0));
        assertTrue(domainXml().contains("cluster-mode=\"DOMAIN_WIDE\"") && domainXml().contains("sticky-encoding-rule=\"RAW\""));
        // An option with no target option before it fails the whole command instead of giving a
        // row.
        CommandException noTarget = assertThrows(CommandException.class, () -> msc("-timeout", "5"));
        assertTrue(noTarget.getMessage().startsWith("No target was given"));
    }

    @Test
    void theFirstTargetAndSwitchWinAndOtherKindsOfOptionsAreIgnored() throws Exception {
        // -cluster is the first target, so -common is ignored. -add is the first switch, so
        // -remove is ignored.
        List<List<Object>> added = rows("-cluster", "c1", "-common", "-add", "-remove");
        assertEquals(List.of("The session cluster config was added."), added.get(0));
        // -server follows -cluster and is ignored. -timeout is reported as ignored for a cluster
        // target, and read-timeout changes from 20000 to 100.
        List<List<Object>> changed = rows("-cluster", "c1", "-server", "s1", "-read-timeout", "100", "-timeout", "5");
        assertTrue(changed.contains(List.of("timeout is a web engine session option; it is ignored for this target.")));
        assertTrue(changed.contains(List.of("read-timeout", "20000 ms", "100 ms")));
        assertTrue(domainXml().contains("read-timeout=\"100\""));
        // The ignored -timeout 5 must not reach the file.
        assertFalse(domainXml().contains("timeout=\"5\""));
        // With -server first, -basic is ignored. backup-level is refused for a server target, and
        // timeout goes from 30 to 45 min.
        List<List<Object>> server = rows("-server", "s1", "-basic", "-timeout", "45", "-backup-level", "get");
        assertTrue(server.contains(List.of("backup-level is a session cluster option; it is ignored for a server target.")));
        assertTrue(server.contains(List.of("timeout", "30 min", "45 min")));
        // Removing c1's config again keeps it out of the shared domain for later tests.
        assertEquals(List.of("The session cluster config was removed."), rows("-cluster", "c1", "-remove").get(0));
    }

    @Test
    void valuesOutOfRangeOrOfTheWrongKindAreReportedAndNotStored() throws Exception {
        // Prepares the "ranges" target before the bad values are sent. Its rows are not checked.
        rows("-specific", "ranges", "-add");
        // Each bad value gives its own row naming the option, and the command as a whole still
        // returns normally.
        List<List<Object>> rows = rows("-specific", "ranges", "-passivation.ratio", "1.5", "-passivation.timeout", "50",
                "-backup-level", "ALL", "-failover-strategy", "sideways", "-connection-timeout", "x", "-login-manager.primary", "s9");
        rows.addAll(rows("-server", "s1", "-timeout", "0", "-session-cookie.version", "2",
                "-session-cookie.same-site", "sometimes", "-shared", "maybe", "-session-cookie.comment", "hello"));
        // Each expected row only has to appear as a subset of some returned row. The backup-level
        // entry is a value pair, not an error message.
        for (List<?> row : List.<List<?>>of(List.of("passivation.ratio", "The ratio must be greater than 0 and less than 1."),
                List.of("passivation.timeout", "The passivation timeout must be 100 or more, or -1."),
                List.of("backup-level", "all", "ALL"), List.of("failover-strategy", "Invalid value: sideways"),
                List.of("connection-timeout", "Invalid value: x"),
                List.of("login-manager.primary", "Server s9 does not exist in the domain."),
                List.of("timeout", "Invalid value: 0"), List.of("session-cookie.version", "Invalid value: 2"),
                List.of("shared", "Invalid value: maybe"), List.of("session-cookie.comment", "A comment needs cookie version 1."),
                List.of("session-cookie.same-site", "Invalid same-site value: sometimes (None, Lax or Strict)"))) {
            // The expected row is the failure message, so a miss names the row that was not found.
            assertTrue(rows.stream().anyMatch(r -> r.containsAll(row)), row.toString());
        }
        // The rejected ratio and cookie version must not appear in the file.
        assertFalse(domainXml().contains("ratio=") || domainXml().contains("version=\"2\""));
    }

    @Test
    void unsetClearsAndDefaultRestores() throws Exception {
        rows("-server", "s1", "-session-cookie.path", "/app", "-session-cookie.cookie-name", "SID", "-session-cookie.same-site", "strict");
        // "unset" leaves an empty new value, while "default" puts back JSESSIONID.
        List<List<Object>> reset = rows("-server", "s1", "-session-cookie.path", "unset", "-session-cookie.cookie-name", "default");
        assertTrue(reset.contains(List.of("session-cookie.path", "/app", "")));
        assertTrue(reset.contains(List.of("session-cookie.cookie-name", "SID", "JSESSIONID")));
        assertFalse(domainXml().contains("path=\"/app\""));
        // same-site was not in the second command, so it keeps Strict, stored capitalised from the
        // typed "strict".
        assertTrue(domainXml().contains("same-site=\"Strict\""));
    }

    @Test
    void existingMissingDuplicateAndUnknownConfigsAndScopesAreReportedAsRows() throws Exception {
        assertEquals(List.of("The session cluster config was added."), rows("-cluster", "c2", "-add").get(0));
        // A second add returns only the "already exists" row and changes nothing.
        assertEquals(List.of(List.of("The session cluster config already exists.")), rows("-cluster", "c2", "-add"));
        rows("-cluster", "c2", "-remove");
        assertEquals(List.of(List.of("The session cluster config is not set.")), rows("-cluster", "c2", "-remove"));
        // Scope switches are refused for a cluster target with a row, not an exception.
        assertEquals(List.of(List.of("Specific scopes cannot be added to or removed from a cluster target.")),
                rows("-cluster", "c2", "-addScope"));
        // An unknown cluster name fails the command as a whole.
        assertThrows(CommandException.class, () -> msc("-cluster", "c9", "-add"));

        // Adding a scope also reports that the scope has no session cluster config yet.
        assertEquals(List.of(List.of("The specific scope was added."), List.of("The session cluster config is not set.")),
                rows("-specific", "scope1", "-addScope"));
        assertEquals(List.of(List.of("The specific scope already exists.")), rows("-specific", "scope1", "-addScope"));
        assertEquals(List.of("The specific scope was removed."), rows("-specific", "scope1", "-removeScope").get(0));
        assertEquals(List.of(List.of("Specific scope scope1 does not exist.")), rows("-specific", "scope1", "-removeScope"));
        // scope1 is left in place in the shared domain.
        assertEquals(List.of("The specific scope was added."), rows("-specific", "scope1", "-addScope").get(0));
    }

    @Test
    void anotherUsersLockFailsTheCommandUnlessForcedAndAFailureReleasesTheLock() throws Exception {
        // A second user on its own connection, so it can hold a lock the admin does not.
        try (JMXConnector other = JeusClientSocketFactory.connect("127.0.0.1", port, "other", "pw")) {
            ConfigurationManagerMBean manager = JMX.newMBeanProxy(other.getMBeanServerConnection(),
                    new ObjectName("jeus:j2eeType=ConfigurationManager,name=s1"), ConfigurationManagerMBean.class);
            manager.lockExclusive(false);
            // Without -f the command fails, and the message names the lock holder.
            CommandException locked = assertThrows(CommandException.class, () -> msc("-basic", "-exclusive-das", "false"));
            assertEquals("The configuration is locked by user other.", locked.getMessage());
            // With -f the command goes through, and the exclusive-das row carries Boolean values
            // rather than strings.
            assertTrue(rows("-basic", "-exclusive-das", "false", "-f").contains(List.of("exclusive-das", true, false)));
            // After the forced run, the other user no longer holds the lock.
            assertFalse(manager.currentUserHasLock());

            // A failing command with an unknown server. The other user then locks again and
            // cancels before its connection closes.
            assertThrows(CommandException.class, () -> msc("-server", "s9", "-timeout", "5"));
            manager.lockExclusive(false);
            manager.cancel();
        }
    }
}
