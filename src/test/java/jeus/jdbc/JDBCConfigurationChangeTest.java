/*
 * Boots one server that all tests share, from a domain with four PostgreSQL data sources, then has
 * each test change the editing domain through the configuration manager and activate it. Three
 * data sources are listed under server s1. The fourth, "extra", is defined but not listed and
 * serves as a template for copies. After activation the tests check the state recorded for each
 * change, ACTIVATED or PENDING. They also check the account the looked-up data source connects as,
 * the sessions and backend PIDs in pg_stat_activity, and the running pool info. Because the server
 * is shared, each test changes its own data source id, keeping the changes apart.
 */
package jeus.jdbc;

import static jeus.jdbc.JDBCResourceServiceTest.assertSessions;
import static jeus.jdbc.JDBCResourceServiceTest.postgres;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.jdbc.connectionpool.ConnectionPoolManager;
import jeus.server.Server;
import jeus.server.config.Utils;
import jeus.server.service.JDBCResourceService;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.server.service.internal.ConfigurationManagerMBean;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.AutoCommitType;
import jeus.xml.binding.jeusDD.ConnectionPoolType;
import jeus.xml.binding.jeusDD.DatabaseType;
import jeus.xml.binding.jeusDD.DomainType;

/** Data source changes activated through the configuration manager reach the running server's pools and naming. */
class JDBCConfigurationChangeTest {
    /**
     * Shared by all tests and used as jeus.home for the one server boot.
     */
    @TempDir
    static Path home;
    static Server server;

    @BeforeAll
    static void boot() throws Exception {
        // Ensures the jeus_other account the tests switch to exists.
        ConnectionPoolTest.sql("DO $$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'jeus_other') THEN CREATE ROLE jeus_other LOGIN; END IF; END $$");
        String cpds = "ConnectionPoolDataSource";
        String pgClass = "org.postgresql.ds.PGConnectionPoolDataSource";
        // Inserting auto-commit before the first property element makes "both" start with
        // auto-commit false, which a later test deletes.
        JDBCResourceServiceTest.writeDomain(home, "live,lazy,both", postgres("live", cpds, pgClass) + postgres("lazy", cpds, pgClass)
                + postgres("both", cpds, pgClass).replace("<property>", "<auto-commit>false</auto-commit><property>")
                + postgres("extra", cpds, pgClass));
        server = Server.boot("test", "s1", false);
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    /**
     * Saves the edited domain before activate(), so the activation covers this edit; the returned
     * changes form a tree that state() searches.
     */
    static List<ConfigurationChange> activate(Consumer<DomainType> edit) throws Exception {
        ConfigurationManagerMBean manager = ConfigurationManagerAgentService.getInstance();
        DomainType domain = (DomainType) manager.getEditingDomainType();
        edit.accept(domain);
        manager.saveDomainType(domain);
        return manager.activate();
    }

    static DatabaseType database(DomainType domain, String id) {
        // orElseThrow makes an unknown id fail the test at once.
        return domain.getDataSource().getDatabase().stream().filter(d -> d.getDataSourceId().equals(id)).findFirst().orElseThrow();
    }

    static List<String> listed(DomainType domain) {
        // writeDomain writes s1 as the only server, so index 0 is s1's list of data source ids.
        return domain.getServers().getServer().get(0).getDataSources().getDataSource();
    }

    /** The state of the change recorded for a query ending so. */
    static ConfigurationChange.State state(List<ConfigurationChange> changes, String queryEnd) {
        // Depth-first: a change's own query is checked before its children, and those before the
        // next sibling; the first match wins, and null is returned when nothing matches, which
        // then fails the caller's assertEquals.
        for (ConfigurationChange change : changes) {
            if (change.getQuery().endsWith(queryEnd)) return change.getState();
            ConfigurationChange.State child = state(change.getChildren(), queryEnd);
            if (child != null) return child;
        }
        return null;
    }

    static String currentUser(String exportName) throws Exception {
        // The lookup goes through the data source bound in the server JVM's naming, so the
        // connection comes from the running pool.
        try (Connection connection = ((DataSource) new InitialContext().lookup(exportName)).getConnection()) {
            return ConnectionPoolTest.currentUser(connection);
        }
    }

    @Test
    void aChangedAccountRefreshesTheLivePoolAndOtherKeysWaitForRestart() throws Exception {
        // Before the change, the pool still connects as postgres.
        assertEquals("postgres", currentUser("jdbc/live"));
        List<ConfigurationChange> changes = activate(domain -> {
            database(domain, "live").setUser("jeus_other");
            database(domain, "live").setServerName("localhost");
            database(domain, "live").setConnectionPool(new ConnectionPoolType());
            database(domain, "live").getConnectionPool().setMin(3);
        });
        // User and connection pool settings take effect on the running pool, while serverName
        // waits for a restart; because one of its children is pending, the whole database entry is
        // reported PENDING.
        assertEquals(ConfigurationChange.State.ACTIVATED, state(changes, "/user"));
        assertEquals(ConfigurationChange.State.ACTIVATED, state(changes, "/connectionPool"));
        assertEquals(ConfigurationChange.State.PENDING, state(changes, "/serverName"));
        assertEquals(ConfigurationChange.State.PENDING, state(changes, "[dataSourceId=live]"));
        assertEquals("jeus_other", currentUser("jdbc/live"));
        // The refresh reopened all 3 connections of the new minimum under jeus_other.
        assertSessions(3, "jeus-live", "jeus_other");
        assertSessions(0, "jeus-live", "postgres");
        // The activated domain is also written back to domain.xml.
        assertTrue(Files.readString(home.resolve("domains/test/config/domain.xml")).contains("<user>jeus_other</user>"));

        // Records the current backend PIDs, so the password-only change below can be shown to
        // replace them.
        Set<Integer> before = backends("jeus-live");
        activate(domain -> {
            database(domain, "live").setPassword("{base64}c2VjcmV0");
            database(domain, "live").setDescription("changed");
        });
        // Replacement may finish after activate returns, so this polls every 50 ms for up to 5 s
        // until none of the earlier PIDs remain.
        for (long end = System.currentTimeMillis() + 5000; !Collections.disjoint(before, backends("jeus-live"))
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(Collections.disjoint(before, backends("jeus-live")), "a new password alone replaces the connections");
    }

    static Set<Integer> backends(String applicationName) throws Exception {
        // Collects the PIDs of all sessions with the given application name, read over a separate
        // postgres connection.
        Set<Integer> pids = new HashSet<>();
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
             PreparedStatement query = connection.prepareStatement("SELECT pid FROM pg_stat_activity WHERE application_name = ?")) {
            query.setString(1, applicationName);
            try (ResultSet result = query.executeQuery()) {
                while (result.next()) {
                    pids.add(result.getInt(1));
                }
            }
        }
        return pids;
    }

    @Test
    void settingsChangedBeforeThePoolExistsAreUsedWhenItIsCreated() throws Exception {
        // The test expects the lazy pool to be created only at the lookup below, using the
        // activated settings.
        List<ConfigurationChange> changes = activate(domain -> {
            database(domain, "lazy").setUser("jeus_other");
            database(domain, "lazy").setAutoCommit(AutoCommitType.FALSE);
        });
        assertEquals(ConfigurationChange.State.ACTIVATED, state(changes, "[dataSourceId=lazy]"));
        assertEquals("jeus_other", currentUser("jdbc/lazy"));
        // An explicit FALSE setting gives auto-commit value false with useAutoCommit on, so the
        // pool is expected to set auto-commit itself.
        assertFalse(ConnectionPoolManager.getExistingConnectionPool("lazy").getConnectionPoolInfo().getAutoCommitValue());
        assertTrue(ConnectionPoolManager.getExistingConnectionPool("lazy").getConnectionPoolInfo().isUseAutoCommit());
    }

    @Test
    void userAndPasswordChangeTogetherAndADeletedValueTakesTheSchemaDefault() throws Exception {
        assertEquals("postgres", currentUser("jdbc/both"));
        List<ConfigurationChange> changes = activate(domain -> {
            database(domain, "both").setUser("jeus_other");
            database(domain, "both").setPassword("{base64}c2VjcmV0");
            // Setting auto-commit to null removes the element; the running descriptor then reports
            // the schema default DRIVER, and useAutoCommit turns off.
            database(domain, "both").setAutoCommit(null);
        });
        assertEquals(ConfigurationChange.State.ACTIVATED, state(changes, "[dataSourceId=both]"));
        assertEquals("jeus_other", currentUser("jdbc/both"));
        // The pool info holds the password in its plain form, not in the stored encoded form.
        assertEquals("secret", ConnectionPoolManager.getExistingConnectionPool("both").getConnectionPoolInfo().getPassword());
        assertFalse(ConnectionPoolManager.getExistingConnectionPool("both").getConnectionPoolInfo().isUseAutoCommit());
        DatabaseType running = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getDatabaseType("both");
        assertEquals(AutoCommitType.DRIVER, running.getAutoCommit());
    }

    @Test
    void dataSourcesCreatedListedUnlistedAndDeletedAreBoundAndUnbound() throws Exception {
        List<ConfigurationChange> created = activate(domain -> {
            // Both copies of "extra" get the same export name, jdbc/added, and both are listed
            // under the server.
            for (String id : new String[] {"added", "twin"}) {
                DatabaseType copy = Utils.copy(database(domain, "extra"));
                copy.setDataSourceId(id);
                copy.setExportName("jdbc/added");
                domain.getDataSource().getDatabase().add(copy);
                listed(domain).add(id);
            }
        });
        // "added" is activated, but the list change stays PENDING because twin's export name is
        // already bound by added.
        assertEquals(ConfigurationChange.State.ACTIVATED, state(created, "dataSource/database/added"));
        assertEquals(ConfigurationChange.State.PENDING, state(created, "/dataSources"), "jdbc/added is bound already");
        assertEquals("postgres", currentUser("jdbc/added"));
        // Exactly one bind info carries jdbc/added, so the clashing twin was not bound.
        assertEquals(1, JDBCResourceService.getInstance().getAllJDBCBindInfo().values().stream()
                .filter(bind -> bind.getExportName().equals("jdbc/added")).count());

        activate(domain -> {
            // Unlists and deletes both copies; the entries to remove are found with database()
            // first.
            listed(domain).removeAll(List.of("added", "twin"));
            domain.getDataSource().getDatabase().removeAll(List.of(database(domain, "added"), database(domain, "twin")));
        });
        // Deleting the data source removes its name binding, its pool and its pool info.
        assertThrows(NameNotFoundException.class, () -> new InitialContext().lookup("jdbc/added"));
        assertEquals(null, ConnectionPoolManager.getExistingConnectionPool("added"));
        assertEquals(null, JDBCResourceService.getInstance().getJDBCConnectionPoolInfo("added"));
    }
}
