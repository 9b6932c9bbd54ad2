package jeus.jdbc.xa;

import jeus.jdbc.connectionpool.ConnectionPoolImpl;
import jeus.transaction.resources.LocalXAResourceWrapper;

/** The local transaction of a connection of an emulated-XA pool. */
public class JDBCLocalTxResource extends LocalXAResourceWrapper {
    private final ConnectionPoolImpl pool;

    public JDBCLocalTxResource(ConnectionPoolImpl pool) {
        this.pool = pool;
    }

    public ConnectionPoolImpl getConnectionPool() {
        return pool;
    }
}
