/*
 * Boots server s1 from the "base" domain that ServerTest.writeDomain writes, connects as admin
 * over JMX, and runs console command lines through the ServerMBean proxy. The tests cover the
 * domain log config and log handler commands. They also check that activating a saved edited
 * domain tells a registered observer of Modify and Delete changes, and that a lock held by another
 * user fails commands. All tests share one server and one domain.xml, so each test first sets the
 * state it needs.
 */
package jeus.tool.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import jeus.server.config.ModifyHandler;
import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.ObserverFactory;
import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.server.service.internal.ConfigurationManagerMBean;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.model.TabularData;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.DomainType;

/** The console's commands run through the server MBean over JMX, as bin/console runs them. */
class ConsoleCommandsTest {
    @TempDir
    static Path home;
    static Server server;
    static JMXConnector admin;
    static ServerMBean console;

    @BeforeAll
    static void boot() throws Exception {
        // writeDomain returns the listen port used for the JMX connection.
        int port = ServerTest.writeDomain(home, "base");
        server = Server.boot("test", "s1", false);
        admin = JeusClientSocketFactory.connect("127.0.0.1", port, "admin", "secret");
        console = JMX.newMBeanProxy(admin.getMBeanServerConnection(), new ObjectName("jeus:j2eeType=J2EEServer,name=s1"), ServerMBean.class);
    }

    @AfterAll
    static void stop() throws Exception {
        admin.close();
        server.shutdown();
    }

    static List<List<Object>> rows(String... commandLine) throws CommandException {
        // Returns the rows of the first table in the command's result.
        return ((TabularData) ((List<?>) console.execute(commandLine).getData()).get(0)).getRows();
    }

    static String domainXml() throws Exception {
        return Files.readString(home.resolve("domains/test/config/domain.xml"));
    }

    @Test
    void domainLogConfigIsShownSetCheckedAndRemoved() throws Exception {
        // Clears both values first, because another test leaves a permission and an owner set.
        console.execute(new String[] {"remove-domain-log-config", "-perm", "-own"});
        assertEquals(List.of(List.of("Permission", "(not set)"), List.of("Owner", "(not set)")), rows("show-domain-log-config"));
        // The new values are written to domain.xml, as the next assertion reads from the file.
        console.execute(new String[] {"set-domain-log-config", "-perm", "rwxr-x---", "-own", "nobody"});
        assertTrue(domainXml().contains("<domain-log-permission>rwxr-x---</domain-log-permission>"));
        // "rxwr-x---" has nine characters but the wrong order, so it is rejected with a message
        // about the required format.
        CommandException wrongOrder = assertThrows(CommandException.class,
                () -> console.execute(new String[] {"set-domain-log-config", "-perm", "rxwr-x---"}));
        assertTrue(wrongOrder.getMessage().startsWith("The permission must be nine characters"));
        // An 8-character permission fails under this command name too, and the saved value stays
        // unchanged.
        assertThrows(CommandException.class, () -> console.execute(new String[] {"setdomainlog", "-perm", "rwxr-x--"}));
        assertTrue(domainXml().contains("rwxr-x---"));
        // Removing only -perm leaves the owner nobody in place.
        console.execute(new String[] {"remove-domain-log-config", "-perm"});
        // Without options the command answers with the current config table.
        assertEquals(List.of(List.of("Permission", "(not set)"), List.of("Owner", "nobody")), rows("set-domain-log-config"));
    }

    @Test
    void logHandlersAreAddedModifiedAndFound() throws Exception {
        // Without -handler, add-log-handler returns an empty table.
        assertEquals(List.of(), rows("add-log-handler", "-server", "s1", "-logger", "jeus"));
        console.execute(new String[] {"add-log-handler", "-server", "s1", "-logger", "jeus", "-handler", "h1",
                "-fileName", "h1.log", "-validDay", "1", "-validSize", "10"});
        assertTrue(domainXml().contains("<valid-day>1</valid-day>"));
        assertFalse(domainXml().contains("valid-size"));
        CommandException duplicate = assertThrows(CommandException.class, () -> console.execute(new String[] {
                "add-log-handler", "-server", "s1", "-logger", "jeus", "-handler", "h1"}));
        assertEquals("The handler h1 already exists in logger jeus.", duplicate.getMessage());

        console.execute(new String[] {"modify-log-handler", "-server", "s1", "-logger", "jeus", "-handler", "h1",
                "-level", "fine", "-validHour", "2", "-validSize", "5"});
        // With no changing options, modify-log-handler shows the handler's settings.
        List<List<Object>> shown = rows("modify-log-handler", "-server", "s1", "-logger", "jeus", "-handler", "h1");
        assertTrue(shown.containsAll(List.of(List.of("Level", "FINE"), List.of("Valid Day", "null"),
                List.of("Valid Hour", "2"), List.of("Valid Size", "null"))));
        CommandException unknown = assertThrows(CommandException.class, () -> console.execute(new String[] {
                "modify-log-handler", "-server", "s1", "-logger", "jeus", "-handler", "h2", "-level", "INFO"}));
        assertEquals("There is no handler named h2.", unknown.getMessage());
        assertEquals(List.of(List.of("File Handlers", "[h1]"), List.of("Other Handlers", "[]")),
                rows("list-log-handlers", "-server", "s1", "-logger", "jeus"));
        // Both an unknown server s9 and an unknown command fail with CommandException.
        assertThrows(CommandException.class, () -> console.execute(new String[] {"add-log-handler", "-server", "s9", "-logger", "jeus"}));
        assertThrows(CommandException.class, () -> console.execute(new String[] {"no-such-command"}));
    }

    @Test
    void activateTellsObserversOfModifyAndDelete() throws Exception {
        List<Map<String, Modify>> seen = new ArrayList<>();
        // The handler watches the two domain properties, records each change map it receives and
        // marks the change ACTIVATED; activate then reports that state.
        Observer observer = ObserverFactory.getObserver(new ModifyHandler() {
            public String getQuery() {
                return "";
            }

            public String[] getQueries() {
                return new String[] {"domainLogPermission", "domainLogChown"};
            }

            public void applyChanges(Observable observable, Map<String, Modify> changes) {
                seen.add(changes);
                observable.getChange().setState(ConfigurationChange.State.ACTIVATED);
            }
        });
        // The observer is removed in finally so it does not outlive this test.
        ConfigurationManagerAgentService.addDomainListener(observer);
        try {
            // Sets an owner first, so that clearing it below yields a Delete whose old value is
            // root.
            console.execute(new String[] {"set-domain-log-config", "-perm", "rw-r-----", "-own", "root"});
            ConfigurationManagerMBean manager = JMX.newMBeanProxy(admin.getMBeanServerConnection(),
                    new ObjectName("jeus:j2eeType=ConfigurationManager,name=s1"), ConfigurationManagerMBean.class);
            // The edited copy changes the permission and nulls the owner before it is saved and
            // activated.
            DomainType domain = (DomainType) manager.getEditingDomainType();
            domain.setDomainLogPermission("rwx------");
            domain.setDomainLogChown(null);
            manager.saveDomainType(domain);
            List<ConfigurationChange> changes = manager.activate();
            assertEquals(ConfigurationChange.State.ACTIVATED, changes.get(0).getState());
            Map<String, Modify> last = seen.get(seen.size() - 1);
            assertEquals("rwx------", last.get("domainLogPermission").getNewValue());
            // A property set to null arrives as a Delete, a kind of Modify that still carries the
            // old value.
            assertInstanceOf(Delete.class, last.get("domainLogChown"));
            assertEquals("root", last.get("domainLogChown").getOldValue());
            // After activate, the admin connection holds no configuration lock.
            assertFalse(manager.currentUserHasLock());
        } finally {
            ConfigurationManagerAgentService.removeDomainListener(observer);
        }
    }

    @Test
    void aLockHeldByAnotherUserFailsTheCommandUntilReleased() throws Exception {
        int port = Server.getInstance().getListenPort();
        // A second JMX connection logs in as user other, so the lock belongs to someone other than
        // admin.
        try (JMXConnector other = JeusClientSocketFactory.connect("127.0.0.1", port, "other", "pw")) {
            ConfigurationManagerMBean manager = JMX.newMBeanProxy(other.getMBeanServerConnection(),
                    new ObjectName("jeus:j2eeType=ConfigurationManager,name=s1"), ConfigurationManagerMBean.class);
            manager.lockExclusive(false);
            // While other holds the exclusive lock, even a read-only command fails and names the
            // lock holder.
            CommandException locked = assertThrows(CommandException.class, () -> console.execute(new String[] {"show-domain-log-config"}));
            assertEquals("The configuration is locked by user other.", locked.getMessage());
            // cancel releases the lock before the connection closes, and the same command then
            // succeeds.
            manager.cancel();
        }
        console.execute(new String[] {"show-domain-log-config"});
    }
}
