/*
 * Each listener belongs to one physical connection and forwards the driver's close or error event
 * to that connection's pool.
 */
package jeus.jdbc.connectionpool;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

/** Hears the driver close or break the connection handed out once, and tells the pool. */
public class ConnectionEventListenerImpl implements ConnectionEventListener {
    private final JDBCPhysicalConnection connection;

    public ConnectionEventListenerImpl(JDBCPhysicalConnection connection) {
        this.connection = connection;
    }

    @Override
    public void connectionClosed(ConnectionEvent event) {
        // Unregistering first means this listener handles a single event; later events of the same
        // pooled connection no longer reach it.
        connection.getPooledConnection().removeConnectionEventListener(this);
        connection.getConnectionPool().connectionClosed(connection);
    }

    @Override
    public void connectionErrorOccurred(ConnectionEvent event) {
        connection.getPooledConnection().removeConnectionEventListener(this);
        connection.getConnectionPool().connectionErrorOccurred(connection);
    }
}
