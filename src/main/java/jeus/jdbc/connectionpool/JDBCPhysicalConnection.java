/*
 * Opens and owns one vendor pooled connection for a pool, and tracks the connection lent out over
 * it. The constructor settles the account: the given group info, or else the pool's configured
 * user and password. It then asks the pool's vendor data source for an XAConnection when the pool
 * is of the XA type and the object is an XADataSource, and otherwise for a PooledConnection. The
 * driver's logical connection is opened on demand and reused until it is closed, and the pool's
 * transaction code enlists either the XA resource or a local resource. An optional scheduled task
 * reports a connection error to the pool after a timeout, and destroy cancels that task before
 * closing the pooled connection.
 */
package jeus.jdbc.connectionpool;

import static jeus.util.logging.message.ErrorMsgManager.getLocalizedString;
import static jeus.util.message.JeusMessage_JDBC._420;
import static jeus.util.message.JeusMessage_JDBC._482;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ScheduledFuture;

import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import jeus.connector.pool.ConnectionPoolType;
import jeus.connector.pool.PhysicalConnection;
import jeus.connector.pool.PhysicalConnectionGroupInfo;
import jeus.connector.pool.PhysicalConnectionInfo;
import jeus.connector.pool.PhysicalConnectionPool;
import jeus.jdbc.common.JeusConnectionImpl;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jdbc.info.JDBCPhysicalConnectionInfo;
import jeus.jdbc.xa.JDBCLocalTxResource;
import jeus.transaction.TransactionImpl;

/** A pooled database connection: the vendor's PooledConnection (or XAConnection) and the handle lent out over it. */
public class JDBCPhysicalConnection extends PhysicalConnection {
    /**
     * Is an XAConnection only when the constructor took the XA branch; enlistXAResource casts it
     * and depends on that.
     */
    private final PooledConnection pooledConnection;
    /**
     * The driver connection last handed out; read and replaced only under this object's lock in
     * getConnection.
     */
    private Connection logicalConnection;
    /**
     * Set by LogicalConnectionPreparerImpl.prepareConnectionHandle to a new JeusConnectionImpl
     * over the driver connection before lending.
     */
    private JeusConnectionImpl handle;
    /**
     * The trace fields are volatile, so a value written by one thread is seen by any other thread
     * that reads it without a lock.
     */
    private volatile String threadNameInUse;
    private volatile JeusConnectionImpl connectionTrace;
    private volatile JeusConnectionImpl wrappedHandleForTrace;
    /**
     * Pending kill task, or null; read and written only in the synchronized schedule and cancel
     * methods.
     */
    private ScheduledFuture<?> sessionKillTrigger;

    /** Logs in to the database with the account (null: the pool's own). */
    public JDBCPhysicalConnection(PhysicalConnectionPool pool, PhysicalConnectionGroupInfo groupInfo) throws SQLException {
        // account runs before super, so the superclass always gets a non-null group info; with
        // none given, the pool's configured user and password are used.
        super(pool, account((ConnectionPoolImpl) pool, groupInfo));
        // A null user selects the no-argument calls below, which leave the account to the vendor
        // data source's own settings.
        String user = getPhysicalConnectionGroupInfo().getUser();
        String password = getPhysicalConnectionGroupInfo().getPassword();
        Object dataSource = ((ConnectionPoolImpl) pool).getActualDataSourceInstance();
        // Both the pool type and the object's class must agree for XA; an XA pool whose object is
        // not an XADataSource still falls to the ConnectionPoolDataSource branch if the object
        // implements that.
        if (pool.getType() == ConnectionPoolType.JDBC_XADS_TYPE && dataSource instanceof XADataSource) {
            XADataSource xaDataSource = (XADataSource) dataSource;
            pooledConnection = user == null ? xaDataSource.getXAConnection() : xaDataSource.getXAConnection(user, password);
        } else if (dataSource instanceof ConnectionPoolDataSource) {
            ConnectionPoolDataSource poolDataSource = (ConnectionPoolDataSource) dataSource;
            pooledConnection = user == null ? poolDataSource.getPooledConnection() : poolDataSource.getPooledConnection(user, password);
        } else {
            // A data source object of neither kind is refused, so pooledConnection is set whenever
            // the constructor returns.
            throw new SQLException(getLocalizedString(_420));
        }
    }

    private static PhysicalConnectionGroupInfo account(ConnectionPoolImpl pool, PhysicalConnectionGroupInfo groupInfo) throws SQLException {
        if (groupInfo != null) {
            return groupInfo;
        }
        JDBCConnectionPoolInfo info = pool.getConnectionPoolInfo();
        // The pool's password may be base64-encoded; a decoding failure surfaces as
        // DBDataSourceException and is rethrown as a SQLException naming the pool.
        try {
            return new JDBCPhysicalConnectionGroupInfo(info.getUserName(), info.getPassword());
        } catch (DBDataSourceException e) {
            throw new JeusSQLException(_482, info.getConnectionPoolId(), e);
        }
    }

    public ConnectionPoolImpl getConnectionPool() {
        return (ConnectionPoolImpl) pool;
    }

    public PooledConnection getPooledConnection() {
        return pooledConnection;
    }

    /**
     * The driver's connection over this physical connection: the one open now, or a new one.
     * The arguments are unused: the account is the physical connection's.
     */
    public synchronized Connection getConnection(Object subject, Object requestInfo) throws SQLException {
        // A closed logical connection is replaced by a new one from the same pooled connection
        // instead of being returned.
        if (logicalConnection == null || logicalConnection.isClosed()) {
            logicalConnection = pooledConnection.getConnection();
        }
        return logicalConnection;
    }

    public JeusConnectionImpl getHandle() {
        return handle;
    }

    public void setHandle(JeusConnectionImpl handle) {
        this.handle = handle;
    }

    public void setThreadNameInUse(String threadName) {
        threadNameInUse = threadName;
    }

    /** The handle whose getConnection trace is kept. */
    public void setConnectionTrace(JeusConnectionImpl handle) {
        connectionTrace = handle;
    }

    public void setWrappedHandleForTrace(JeusConnectionImpl handle) {
        wrappedHandleForTrace = handle;
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        pooledConnection.addConnectionEventListener(listener);
    }

    /** After the timeout (0: never), a connection still lent out is closed, which ends its database session. */
    public synchronized void scheduleSessionKillTrigger(long timeout) {
        if (timeout > 0) {
            // Only a positive timeout schedules a task, and the task closes nothing itself: it
            // reports this connection to the pool through connectionErrorOccurred.
            sessionKillTrigger = PhysicalConnectionPool.systemScheduler.schedule(() -> pool.connectionErrorOccurred(this), timeout);
        }
    }

    public synchronized void cancelSessionKillTrigger() {
        if (sessionKillTrigger != null) {
            // cancel(false) lets a kill task that has already started finish instead of
            // interrupting it; clearing the field makes a second cancel a no-op.
            sessionKillTrigger.cancel(false);
            sessionKillTrigger = null;
        }
    }

    /** Statements are not cached by the pool: none. */
    public Object getStatementCache() {
        return null;
    }

    @Override
    public void enlistXAResource(TransactionImpl tx) throws SQLException {
        // Throws ClassCastException unless the pooled connection came from an XADataSource.
        tx.enlistResource(((XAConnection) pooledConnection).getXAResource());
    }

    @Override
    public void enlistLocalTransaction(TransactionImpl tx) {
        // Local transactions get a new resource bound to the pool, not to this particular
        // connection.
        tx.setLocalXAResource(new JDBCLocalTxResource(getConnectionPool()));
    }

    @Override
    protected void destroy() {
        // Cancelled first, so a pending task cannot report an error for a connection that is
        // already being closed.
        cancelSessionKillTrigger();
        try {
            // A failing close is swallowed, so destroy never throws for it.
            pooledConnection.close();
        } catch (SQLException ignored) {
            // the connection is gone either way
        }
    }

    @Override
    protected PhysicalConnectionInfo createPhysicalConnectionInfo() {
        return new JDBCPhysicalConnectionInfo(this);
    }
}
