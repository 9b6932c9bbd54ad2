package jeus.jdbc.helper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import jeus.jdbc.common.JeusConnectionImpl;
import jeus.jdbc.connectionpool.ConnectionPoolImpl;
import jeus.jdbc.connectionpool.JDBCPhysicalConnection;
import jeus.jdbc.info.JDBCConnectionPoolInfo;

/** Makes the handle of a physical connection before it is lent out, and checks connections. */
public class LogicalConnectionPreparerImpl {
    private final ConnectionPoolImpl pool;

    public LogicalConnectionPreparerImpl(ConnectionPoolImpl pool) {
        this.pool = pool;
    }

    /** A new handle over the driver's connection, with the configured auto-commit unless it is left to the driver. */
    public void prepareConnectionHandle(JDBCPhysicalConnection physicalConnection) throws SQLException {
        JDBCConnectionPoolInfo info = pool.getConnectionPoolInfo();
        Connection connection = physicalConnection.getConnection(null, null);
        if (info.isUseAutoCommit() && connection.getAutoCommit() != info.getAutoCommitValue()) {
            connection.setAutoCommit(info.getAutoCommitValue());
        }
        physicalConnection.setHandle(new JeusConnectionImpl(physicalConnection, connection));
    }

    /** Runs the check query (or, without one, the driver's validity check); fails when it fails or times out. */
    public void checkConnection(Connection connection, JDBCPhysicalConnection physicalConnection) throws SQLException {
        JDBCConnectionPoolInfo info = pool.getConnectionPoolInfo();
        int timeout = (int) ((info.getCheckQueryTimeout() + 999) / 1000);
        String checkQuery = info.getCheckQuery();
        if (checkQuery == null || checkQuery.isEmpty()) {
            if (!connection.isValid(timeout)) {
                throw new SQLException(physicalConnection + " is not valid.");
            }
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(timeout);
            statement.execute(checkQuery);
        }
    }
}
