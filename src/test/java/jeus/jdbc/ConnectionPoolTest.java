package jeus.jdbc;

import static jeus.jdbc.JDBCResourceServiceTest.backendPid;
import static jeus.jdbc.JDBCResourceServiceTest.assertSessions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Map;
import java.util.function.Consumer;

import javax.sql.XAConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.jdbc.connectionpool.ConnectionPoolImpl;
import jeus.jdbc.connectionpool.WaitTimeoutException;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.server.Server;
import jeus.xml.binding.jeusDD.ConnectionPoolType;
import jeus.xml.binding.jeusDD.DataSourceTypeType;
import jeus.xml.binding.jeusDD.DatabaseType;
import jeus.xml.binding.jeusDD.DestroyPolicyOnCheckQueryType;
import jeus.xml.binding.jeusDD.PropertyType;

/** The connection pool's rules against the machine's PostgreSQL and MariaDB, on pools made as ConnectionPoolManager makes them. */
class ConnectionPoolTest {

    /**
     * The consumer runs on the ConnectionPoolType after it is attached to the descriptor and
     * before the conversion, so the test's settings become part of the pool info; the pool is
     * initialized before it is returned, so callers get a ready pool.
     */
    static ConnectionPoolImpl pool(String id, Consumer<ConnectionPoolType> settings) throws Exception {
        DatabaseType database = new DatabaseType();
        database.setDataSourceId(id);
        database.setExportName("jdbc/" + id);
        database.setDataSourceClassName("org.postgresql.ds.PGConnectionPoolDataSource");
        database.setDataSourceType(DataSourceTypeType.CONNECTION_POOL_DATA_SOURCE);
        database.setVendor("postgresql");
        database.setServerName("127.0.0.1");
        database.setPortNumber(5432);
        database.setDatabaseName("test");
        database.setUser("postgres");
        // The "jeus-" + id application name is what assertSessions and the terminate query in the
        // check-query test filter on, so each pool's sessions can be counted apart from the
        // others.
        PropertyType applicationName = new PropertyType();
        applicationName.setName("applicationName");
        applicationName.setValue("jeus-" + id);
        database.getProperty().add(applicationName);
        database.setConnectionPool(new ConnectionPoolType());
        settings.accept(database.getConnectionPool());
        ConnectionPoolImpl pool = new ConnectionPoolImpl(DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(database));
        pool.initialize();
        return pool;
    }

    /**
     * Runs one statement on its own DriverManager connection, outside any pool, and closes the
     * connection afterwards.
     */
    static void sql(String statement) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            connection.createStatement().execute(statement);
        }
    }

    /**
     * Reads the account the session runs as; the query always returns exactly one row, so the
     * single next() call is enough.
     */
    static String currentUser(Connection connection) throws Exception {
        try (ResultSet result = connection.createStatement().executeQuery("SELECT current_user")) {
            result.next();
            return result.getString(1);
        }
    }

    @Test
    void atTheMaximumACallerWaitsUntilTimeoutOrGetsADisposableConnection() throws Exception {
        // With a maximum of 1 and waiting enabled, a second request blocks for up to 300 ms
        // instead of getting another connection.
        ConnectionPoolImpl waiting = pool("waiting", pool -> {
            pool.setMin(0);
            pool.setMax(1);
            pool.setEnableWait(true);
            pool.setWaitTime(300L);
        });
        try {
            // Holding the only connection puts the pool at its maximum.
            Connection held = waiting.getConnection(null, null, true);
            long start = System.currentTimeMillis();
            assertThrows(WaitTimeoutException.class, () -> waiting.getConnection(null, null, true));
            // The bound is 10 ms below the 300 ms wait time, leaving slack for clock granularity.
            assertTrue(System.currentTimeMillis() - start >= 290);
            // A background thread returns the held connection after 100 ms, well within the 300 ms
            // wait, so the next request is expected to get it rather than time out.
            new Thread(() -> {
                try {
                    Thread.sleep(100);
                    held.close();
                } catch (Exception ignored) {
                }
            }).start();
            waiting.getConnection(null, null, true).close();
        } finally {
            waiting.destroy();
        }
        // Without waiting enabled, a request at the maximum of 1 is served by an extra connection
        // outside the pool.
        ConnectionPoolImpl disposable = pool("disposable", pool -> {
            pool.setMin(1);
            pool.setMax(1);
        });
        try (Connection pooled = disposable.getConnection(null, null, true)) {
            try (Connection extra = disposable.getConnection(null, null, true)) {
                // Different backend PIDs prove the extra connection is a second physical session.
                assertNotEquals(backendPid(pooled), backendPid(extra));
                assertSessions(2, "jeus-disposable", "postgres");
            }
            // Once the extra connection is closed its session ends and only the pooled one
            // remains, so it is not kept in the pool.
            assertSessions(1, "jeus-disposable", "postgres");
        } finally {
            disposable.destroy();
        }
    }

    @Test
    void aConnectionFailingItsCheckQueryIsReplacedAndItsGenerationPurged() throws Exception {
        ConnectionPoolImpl checked = pool("checked", pool -> {
            pool.setMin(2);
            pool.setCheckQuery("SELECT 1");
            pool.setDestroyPolicyOnCheckQuery(DestroyPolicyOnCheckQueryType.ALL_CONNECTIONS);
        });
        try {
            // Terminating every backend of this pool from outside leaves both pooled connections
            // dead, so the next request's check query fails.
            sql("SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE application_name = 'jeus-checked'");
            try (Connection connection = checked.getConnection(null, null, true)) {
                assertTrue(backendPid(connection) > 0);
                // Under ALL_CONNECTIONS, one failed check also discards the other connection of
                // the same generation, leaving only the replacement: 1 entry instead of 2.
                assertEquals(1, checked.getPhysicalConnectionInfoArray().length, "the other connection of the broken generation is closed");
            }
        } finally {
            checked.destroy();
        }
    }

    @Test
    void idleConnectionsBeyondTheMinimumCloseAfterThePeriod() throws Exception {
        ConnectionPoolImpl shrinking = pool("shrinking", pool -> {
            pool.setMin(1);
            pool.setPeriod(1000L);
        });
        try {
            Connection[] connections = new Connection[3];
            // Holding three connections at once forces the pool to grow from its minimum of 1 to
            // 3.
            for (int i = 0; i < 3; i++) connections[i] = shrinking.getConnection(null, null, true);
            for (Connection connection : connections) connection.close();
            // Right after closing, all 3 are still pooled; shrinking waits for the period to run
            // out.
            assertEquals(3, shrinking.getPhysicalConnectionInfoArray().length);
            // assertSessions polls for up to 5 s, long enough for the 1000 ms period to close the
            // 2 connections above the minimum.
            assertSessions(1, "jeus-shrinking", "postgres");
            assertEquals(1, shrinking.getPhysicalConnectionInfoArray().length);
        } finally {
            shrinking.destroy();
        }
    }

    @Test
    void updateResizesThePoolAndRefreshesItOnAnAccountChange() throws Exception {
        // The DO block creates the jeus_other role only when it is missing, so repeated runs do
        // not fail.
        sql("DO $$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'jeus_other') THEN CREATE ROLE jeus_other LOGIN; END IF; END $$");
        ConnectionPoolImpl updated = pool("updated", pool -> pool.setMin(1));
        try {
            // update takes setting names and values as strings; raising MinPoolSize to 3 is
            // expected to open connections up to 3.
            updated.update(Map.of("MinPoolSize", "3", "MaxPoolSize", "4"));
            assertSessions(3, "jeus-updated", "postgres");
            // Changing User is expected to refresh the pool: all 3 connections are reopened as
            // jeus_other and none remain as postgres.
            updated.update(Map.of("User", "jeus_other"));
            try (Connection connection = updated.getConnection(null, null, true)) {
                assertEquals("jeus_other", currentUser(connection));
            }
            assertSessions(3, "jeus-updated", "jeus_other");
            assertSessions(0, "jeus-updated", "postgres");
        } finally {
            updated.destroy();
        }
    }

    @Test
    void anXAPoolLendsConnectionsAndRawXAConnections() throws Exception {
        // The descriptor is built by hand with the XA data source type and class; it has no
        // applicationName, so counts come from getPhysicalConnectionInfoArray instead of
        // assertSessions.
        DatabaseType database = new DatabaseType();
        database.setDataSourceId("xa");
        database.setExportName("jdbc/xa");
        database.setDataSourceClassName("org.postgresql.xa.PGXADataSource");
        database.setDataSourceType(DataSourceTypeType.XA_DATA_SOURCE);
        database.setVendor("postgresql");
        database.setServerName("127.0.0.1");
        database.setDatabaseName("test");
        database.setUser("postgres");
        ConnectionPoolImpl xa = new ConnectionPoolImpl(DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(database));
        xa.initialize();
        try {
            try (Connection connection = xa.getConnection(null, null, true)) {
                assertTrue(backendPid(connection) > 0);
            }
            XAConnection raw = xa.getRawXAConnection();
            // recover with TMSTARTRSCAN lists the prepared transaction branches; a test database
            // is expected to have none.
            assertEquals(0, raw.getXAResource().recover(javax.transaction.xa.XAResource.TMSTARTRSCAN).length);
            raw.close();
            // After the raw XA connection is closed, the test still expects the pool to record 2
            // physical connections.
            assertEquals(2, xa.getPhysicalConnectionInfoArray().length);
        } finally {
            xa.destroy();
        }
    }

    @Test
    void aDataSourceListedButNotDefinedFailsTheBoot(@TempDir Path home) throws Exception {
        // The data source "missing" is listed under server s1, but no database definitions are
        // written.
        JDBCResourceServiceTest.writeDomain(home, "missing", "");
        // writeDomain has pointed jeus.home at the temporary directory, so the boot reads that
        // domain and must fail with this exact message.
        DBDataSourceException failure = assertThrows(DBDataSourceException.class, () -> Server.boot("test", "s1", false));
        assertEquals("Data source missing is not defined in the domain.", failure.getMessage());
    }
}
