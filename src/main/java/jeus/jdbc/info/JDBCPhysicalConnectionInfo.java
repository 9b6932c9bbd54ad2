/*
 * Wraps a pooled JDBC connection in the pool's generic connection info, keeping a typed reference
 * to it and an optional statement cache record.
 */
package jeus.jdbc.info;

import jeus.connector.pool.PhysicalConnectionInfo;
import jeus.jdbc.connectionpool.JDBCPhysicalConnection;

/** A snapshot of one pooled database connection. */
public class JDBCPhysicalConnectionInfo extends PhysicalConnectionInfo {
    private final JDBCPhysicalConnection physicalConnection;
    private Object statementCacheInfo;

    public JDBCPhysicalConnectionInfo(JDBCPhysicalConnection connection) {
        super(connection);
        // Kept as well as passed to super, so the getter returns the JDBC type without a cast.
        physicalConnection = connection;
    }

    public JDBCPhysicalConnection getPhysicalConnection() {
        return physicalConnection;
    }

    public void setStatementCacheInfo(Object statementCacheInfo) {
        this.statementCacheInfo = statementCacheInfo;
    }
}
