/*
 * Boots a server with pool initialization on boot and four data sources: a pooled PostgreSQL one,
 * a plain PostgreSQL DataSource, a MariaDB XA one and a MariaDB XA one with a wrong password. The
 * tests look each one up through InitialContext in the same JVM and check the connections they
 * lend. The class also holds the helpers the other test classes use: XML builders for database
 * entries, writeDomain, backendPid and assertSessions.
 */
package jeus.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.jdbc.datasource.JeusDataSource;
import jeus.server.Server;
import jeus.server.service.JDBCResourceService;
import jeus.util.properties.JeusJDBCProperties;

/** A server boots with data sources of each type bound in its naming; an application looks them up in the server JVM. */
class JDBCResourceServiceTest {
    @TempDir
    static Path home;
    static Server server;

    static String database(String id, String type, String className, String vendor, String settings) {
        // The export name is always "jdbc/" + id; settings are inserted verbatim after the vendor
        // element.
        return "<database><data-source-id>" + id + "</data-source-id><export-name>jdbc/" + id + "</export-name>"
                + "<data-source-class-name>" + className + "</data-source-class-name><data-source-type>" + type
                + "</data-source-type><vendor>" + vendor + "</vendor>" + settings + "</database>";
    }

    static String postgres(String id, String type, String className) {
        // Each entry carries the application name "jeus-" + id that session counting filters on;
        // JDBCConfigurationChangeTest adds elements by replacing the first "<property>" in this
        // text.
        return database(id, type, className, "postgresql", "<server-name>127.0.0.1</server-name><port-number>5432</port-number>"
                + "<database-name>test</database-name><user>postgres</user>"
                + "<property><name>applicationName</name><value>jeus-" + id + "</value></property>");
    }

    static String mariadb(String id, String password) {
        // Always of XA type with MariaDbDataSource; the connection URL is given as a property
        // rather than as server name and port, and the password is inserted as given.
        return database(id, "XADataSource", "org.mariadb.jdbc.MariaDbDataSource", "mariadb", "<user>root</user><password>" + password
                + "</password><property><name>url</name><value>jdbc:mariadb://127.0.0.1:3306/test</value></property>");
    }

    /** Writes domains/test/config/domain.xml as jeus.home with server s1 on a free loopback port listing the data sources. */
    static void writeDomain(Path home, String listed, String dataSources) throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, and closing the probe frees it for the
        // server's listener.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        StringBuilder ids = new StringBuilder();
        // One data-source element per comma-separated id; "pg,pgds,maria,badpw" gives four.
        for (String id : listed.split(",")) {
            ids.append("<data-source>").append(id).append("</data-source>");
        }
        Path config = Files.createDirectories(home.resolve("domains/test/config"));
        Files.writeString(config.resolve("domain.xml"), "<domain><name>test</name><servers><server><name>s1</name>"
                + "<listeners><base>base</base><listener><name>base</name><listen-address>127.0.0.1</listen-address>"
                + "<listen-port>" + port + "</listen-port></listener></listeners><data-sources>" + ids
                + "</data-sources></server></servers><data-source>" + dataSources + "</data-source></domain>");
        // jeus.home is a process-wide property, so each server boot reads the domain most recently
        // written.
        System.setProperty("jeus.home", home.toString());
    }

    /**
     * The backend PID identifies the physical session, so equal PIDs mean the same pooled
     * connection was lent.
     */
    static int backendPid(Connection connection) throws SQLException {
        try (ResultSet result = connection.createStatement().executeQuery("SELECT pg_backend_pid()")) {
            result.next();
            return result.getInt(1);
        }
    }

    /** Waits (5 s at most) until PostgreSQL shows the expected number of sessions of an application and account. */
    static void assertSessions(int expected, String applicationName, String user) throws Exception {
        // Polls every 100 ms for up to 5 s, because sessions open and close asynchronously to the
        // pool calls.
        long deadline = System.currentTimeMillis() + 5000;
        int sessions;
        do {
            try (Connection connection = java.sql.DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
                 java.sql.PreparedStatement query = connection.prepareStatement(
                         "SELECT count(*) FROM pg_stat_activity WHERE application_name = ? AND usename = ?")) {
                query.setString(1, applicationName);
                query.setString(2, user);
                try (ResultSet result = query.executeQuery()) {
                    result.next();
                    sessions = result.getInt(1);
                }
            }
        } while (sessions != expected && System.currentTimeMillis() < deadline && sleep());
        assertEquals(expected, sessions, applicationName + " sessions of " + user);
    }

    private static boolean sleep() throws InterruptedException {
        Thread.sleep(100);
        return true;
    }

    @BeforeAll
    static void boot() throws Exception {
        // Pools are created at boot, so "pg" has sessions before any lookup; the static flag stays
        // set for later boots in the same JVM.
        JeusJDBCProperties.INITIALIZATION_ON_BOOT = true;
        writeDomain(home, "pg,pgds,maria,badpw",
                postgres("pg", "ConnectionPoolDataSource", "org.postgresql.ds.PGConnectionPoolDataSource")
                        + postgres("pgds", "DataSource", "org.postgresql.ds.PGSimpleDataSource")
                        + mariadb("maria", "") + mariadb("badpw", "wrong"));
        server = Server.boot("test", "s1", false);
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    @Test
    void lookedUpDataSourceLendsPooledConnectionsThatCloseBackIntoThePool() throws Exception {
        // Two sessions before the first lookup show the pool was created at boot.
        assertSessions(2, "jeus-pg", "postgres");
        DataSource dataSource = (DataSource) new InitialContext().lookup("jdbc/pg");
        assertInstanceOf(JeusDataSource.class, dataSource);
        int pid;
        try (Connection connection = dataSource.getConnection()) {
            pid = backendPid(connection);
        }
        try (Connection connection = dataSource.getConnection()) {
            // The same PID proves that closing the handle returned the physical connection to the
            // pool.
            assertEquals(pid, backendPid(connection), "the closed handle's connection is lent again");
        }
        assertSessions(2, "jeus-pg", "postgres");
    }

    @Test
    void plainAndXADataSourcesGiveWorkingConnections() throws Exception {
        DataSource plain = (DataSource) new InitialContext().lookup("jdbc/pgds");
        // For the plain DataSource type the vendor class itself is bound in naming, not a
        // JeusDataSource wrapper.
        assertEquals("org.postgresql.ds.PGSimpleDataSource", plain.getClass().getName());
        try (Connection connection = plain.getConnection()) {
            assertTrue(backendPid(connection) > 0);
        }
        DataSource xa = (DataSource) new InitialContext().lookup("jdbc/maria");
        // A second round shows a connection closed in the first round can be obtained again
        // through the XA pool.
        for (int i = 0; i < 2; i++) {
            try (Connection connection = xa.getConnection();
                 ResultSet result = connection.createStatement().executeQuery("SELECT 40 + 2")) {
                result.next();
                assertEquals(42, result.getInt(1));
            }
        }
    }

    @Test
    void wrongPasswordFailsTheFirstGetConnectionWithThePoolMessage() throws Exception {
        DataSource dataSource = (DataSource) new InitialContext().lookup("jdbc/badpw");
        // The wrong password surfaces only at the first getConnection, as the pool's
        // initialization message, and the server keeps running.
        SQLException failure = assertThrows(SQLException.class, dataSource::getConnection);
        assertEquals("Failed to initialize the connection pool of data source badpw.", failure.getMessage());
        assertEquals("RUNNING", server.getState());
    }

    @Test
    void connectionBeforeTheServiceComesStraightFromTheVendorDataSource() throws Exception {
        // The connection comes straight from the vendor data source; while it is open a second
        // request returns null, an undefined id returns null, and after the close a new one can be
        // obtained.
        Connection connection = JDBCResourceService.getConnectionBeforeJDBCResourceServiceNotInitialized("pg");
        assertTrue(backendPid(connection) > 0);
        assertNull(JDBCResourceService.getConnectionBeforeJDBCResourceServiceNotInitialized("pg"), "one at a time");
        JDBCResourceService.closeConnectionBeforeJDBCResourceServiceNotInitialized(connection);
        assertNull(JDBCResourceService.getConnectionBeforeJDBCResourceServiceNotInitialized("undefined"));
        Connection again = JDBCResourceService.getConnectionBeforeJDBCResourceServiceNotInitialized("pg");
        JDBCResourceService.closeConnectionBeforeJDBCResourceServiceNotInitialized(again);
    }
}
