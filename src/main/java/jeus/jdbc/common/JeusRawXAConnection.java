/*
 * Wraps a physical connection's pooled connection, cast to XAConnection, and passes XA resource,
 * connection and listener calls to it unchanged; only close differs, routing this wrapper back
 * through the owning pool.
 */
package jeus.jdbc.common;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import jeus.jdbc.connectionpool.JDBCPhysicalConnection;

/** A pooled XA connection lent to XA recovery as it is; closing it gives it back to the pool. */
public class JeusRawXAConnection implements XAConnection {
    private final JDBCPhysicalConnection physicalConnection;
    private final XAConnection xaConnection;

    public JeusRawXAConnection(JDBCPhysicalConnection physicalConnection) throws SQLException {
        this.physicalConnection = physicalConnection;
        // The pooled connection must be an XAConnection; anything else fails here with
        // ClassCastException.
        this.xaConnection = (XAConnection) physicalConnection.getPooledConnection();
    }

    public JDBCPhysicalConnection getDelegated() {
        return physicalConnection;
    }

    public XAResource getXAResource() throws SQLException { return xaConnection.getXAResource(); }
    public Connection getConnection() throws SQLException { return xaConnection.getConnection(); }
    /**
     * Does not close the driver connection; the pool receives this wrapper with false as its
     * second argument.
     */
    public void close() throws SQLException { physicalConnection.getConnectionPool().closeRawXAConnection(this, false); }
    public void addConnectionEventListener(ConnectionEventListener listener) { xaConnection.addConnectionEventListener(listener); }
    public void removeConnectionEventListener(ConnectionEventListener listener) { xaConnection.removeConnectionEventListener(listener); }
    public void addStatementEventListener(StatementEventListener listener) { xaConnection.addStatementEventListener(listener); }
    public void removeStatementEventListener(StatementEventListener listener) { xaConnection.removeStatementEventListener(listener); }
}
