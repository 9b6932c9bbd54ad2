/*
 * Runs a pool of physical JDBC connections on top of the generic physical connection pool, and
 * supplies the JDBC steps: looking up the configured data source, creating a vendor hook and a
 * logical connection preparer, and turning the base class's ResourceExceptions into SQLExceptions.
 * A request goes from getConnection through the transaction and state checks into
 * innerGetConnection, which takes a physical connection from the base pool, registers its handle
 * and marks it active. preparePhysicalConnectionAndHandle prepares, enlists and validates each
 * physical connection, with retries and fail-over. initialize must run first, because it assigns
 * the hook, the preparer and the periodic checkers that these paths use. update applies a property
 * map to the shared pool configuration, reschedules the periodic tasks (and restores them on
 * error), and then refreshes or resizes the pool.
 */
package jeus.jdbc.connectionpool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolType;
import jeus.connector.pool.PhysicalConnection;
import jeus.connector.pool.PhysicalConnectionFactory;
import jeus.connector.pool.PhysicalConnectionGroupInfo;
import jeus.connector.pool.PhysicalConnectionInfo;
import jeus.connector.pool.PhysicalConnectionPool;
import jeus.connector.stats.ConnectionPoolStatistics;
import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.jdbc.common.JeusConnectionImpl;
import jeus.jdbc.common.JeusRawXAConnection;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.helper.ConnectionPoolDBAHelper;
import jeus.jdbc.helper.LogicalConnectionPreparerImpl;
import jeus.jdbc.helper.PeriodicConnectionChecker;
import jeus.jdbc.helper.PeriodicConnectionPoolStatisticsChecker;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jdbc.info.JDBCPhysicalConnectionInfo;
import jeus.jdbc.vendorhook.VendorHookFactory;
import jeus.jdbc.vendorhook.VendorSpecificHook;
import jeus.jdbc.xa.JDBCLocalTxResource;
import jeus.jndi.jns.common.PropertyReference;
import jeus.jndi.objectfactory.SerializableRefAddr;
import jeus.server.ResourceRegistry;
import jeus.transaction.GTID;
import jeus.transaction.TMCommonService;
import jeus.transaction.ThreadContexts;
import jeus.transaction.TransactionImpl;
import jeus.transaction.resources.LocalXAResourceWrapper;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusJDBCProperties;
import jeus.util.server.JeusEnvironment;

import static jeus.util.logging.message.ErrorMsgManager.getLocalizedString;
import static jeus.util.message.JeusMessageBundles.getMessage;
import static jeus.util.message.JeusMessage_JCA0._1012;
import static jeus.util.message.JeusMessage_JCA0._1012_LEVEL;
import static jeus.util.message.JeusMessage_JDBC.*;

/**
 * Class for pooled JDBC connection which includes functionalities of both garbage collection and connection management.
 */
public class ConnectionPoolImpl extends PhysicalConnectionPool {

    private static final JeusLogger logger = JeusLogger.getLogger("jeus.connectionpool.jdbc");

    /**
     * DBA helper
     */
    private ConnectionPoolDBAHelper dbaHelper;

    /**
     * this variable contains DataSource instances (XADataSource, ConnectionPoolDataSource or DataSource)
     */
    private Object dataSourceInstance;

    /**
     * configuration information of JDBC connection pool
     */
    private JDBCConnectionPoolInfo poolInfo;

    /**
     * DataSource instance to get connections during transaction absence
     */
    private DataSource nonTxDelegatedDataSource;

    /**
     * JNDI environment variables
     */
    private Hashtable jndiEnvironment;

    /**
     * handler of vendor specific functionalities
     */
    private VendorSpecificHook vendorHook;

    /**
     * preparer which prepares logical connection before returning it to applications
     */
    private LogicalConnectionPreparerImpl logicalConnectionPreparer;

    /**
     * Guards update so that only one runs at a time; a second concurrent call sees true and
     * returns at once without applying anything, and update's finally block resets it.
     */
    private final AtomicBoolean onUpdate = new AtomicBoolean(false);
    /**
     * Tracks the pool's down state. handleDownEvent sets it and handleUpEvent clears it, both
     * through compare-and-set in changeFailedState, so a repeated event of the same kind leaves it
     * unchanged.
     */
    private final AtomicBoolean failed = new AtomicBoolean(false);
    /**
     * Assigned once in initialize and true only for the XA data source pool type; getConnection0
     * needs it together with a delegated data source before it bypasses the pool.
     */
    private boolean isXAPool;

    /**
     * Object factory class names written into the recovery Reference: this one when a server
     * context exists, the next one when none does.
     */
    private static final String JDBCCommonObjectFactoryClass = "jeus.jdbc.common.JDBCCommonObjectFactory";
    private static final String JDBCApplicationObjectFactoryClass = "jeus.jdbc.common.JDBCApplicationObjectFactory";


    static {
        // When the debug property is set, loads the vendor driver class reflectively and turns on
        // all of its debug output. Any failure is only printed, so loading of this pool class
        // carries on either way.
        if (JeusJDBCProperties.SYBASE_DEBUG) {
            try {
                com.sybase.jdbc2.jdbc.SybDriver driver = (com.sybase.jdbc2.jdbc.SybDriver)Class.forName("com.sybase.jdbc2.jdbc.SybDriver").newInstance();
                driver.getDebug().debug(true, "ALL");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Passes a null factory and a null JNDI environment; InitialContext treats a null environment
     * as the default one.
     */
    public ConnectionPoolImpl(JDBCConnectionPoolInfo poolInfo) {
        this(poolInfo, null, null);
    }

    /**
     * The statistics object is built from the same poolInfo the base pool receives. env is kept
     * for the JNDI lookup in initialize and for the DBA helper.
     */
    ConnectionPoolImpl(JDBCConnectionPoolInfo poolInfo, PhysicalConnectionFactory physicalConnectionFactory, Hashtable env) {
        super(poolInfo, physicalConnectionFactory, new ConnectionPoolStatistics(poolInfo));
        this.poolInfo = poolInfo;
        jndiEnvironment = env;
    }

    /**
     * Initializes this JDBC connection pool
     *
     * @throws ConnectionPoolException if initialization of this connection pool is failed
     */
    public void initialize() throws ConnectionPoolException {
        try {
            // Raw data source object; the log writer, login timeout and parent logger accessors
            // dispatch on its runtime type.
            dataSourceInstance = poolInfo.getDataSource();

            isXAPool = poolInfo.getPoolType() == ConnectionPoolType.JDBC_XADS_TYPE;

            String nonTxDelegatedDataSourceName = poolInfo.getNonTxDelegatedDataSourceName();
            // Delegation is set up only when the configuration requires it, the pool supports
            // local or JTA transactions, and a non-empty name is configured.
            if (poolInfo.isNonTxDelegatedDataSourceRequired()
                    && (poolInfo.isLocalTxSupported() || poolInfo.isJtaSupported())
                    && !"".equals(nonTxDelegatedDataSourceName)) {
                // The context is closed in finally, so it is released even when the lookup or the
                // cast to DataSource fails.
                InitialContext ctx = new InitialContext(jndiEnvironment);
                try {
                    setNonTxDelegatedDataSource((DataSource) ctx.lookup(nonTxDelegatedDataSourceName));
                } finally {
                    ctx.close();
                }
            }

            // Without a DBA data source dbaHelper stays null, and
            // preparePhysicalConnectionAndHandle skips the session id step.
            if (poolInfo.isDbaDataSourceUsed()) {
                dbaHelper = new ConnectionPoolDBAHelper(poolInfo, jndiEnvironment);
            }
            // The hook and the preparer are assigned before super.initialize(), which runs last,
            // so both exist once the base pool is set up.
            vendorHook = VendorHookFactory.createHook(poolInfo.getDBMSType());
            vendorHook.initializeHook(poolInfo);

            logicalConnectionPreparer = new LogicalConnectionPreparerImpl(this);
            // The periodic validator is created here only for a positive period. Otherwise the
            // field stays unset, and update creates a validator later if validation is turned on.
            if (poolInfo.needConnectionValidation() && poolInfo.getConnectionValidationPeriod() > 0) {
                setPeriodicConnectionValidator(new PeriodicConnectionChecker(this));
            }

            setPeriodicConnectionPoolStatisticChecker(new PeriodicConnectionPoolStatisticsChecker(this));

            super.initialize();
        } catch (Throwable th) {
            logger.log(_4_LEVEL, _4, poolInfo.getConnectionPoolId());
            if (th instanceof ConnectionPoolException)
                throw (ConnectionPoolException) th;
            throw new ConnectionPoolException(getMessage(_4, poolInfo.getConnectionPoolId()), th);
        }
    }

    /**
     * Returns the same object as getActualDataSourceInstance.
     */
    public Object getOriginalDataSource() {
        return dataSourceInstance;
    }

    /** initializes minimum pool size of connections (internal). */
    protected boolean initializeMinPhysicalConnectionsInternally(PhysicalConnectionGroupInfo physicalConnectionGroupInfo) throws SQLException, ResourceException {
        try {
            // The group info passed in is not used; a fresh one is built from the configured user
            // and password, and minPoolSize connections are created with it.
            createAndAddPhysicalConnections(poolInfo.getMinPoolSize(), new JDBCPhysicalConnectionGroupInfo(poolInfo.getUserName(), poolInfo.getPassword()));
            return true;
        } catch (DBDataSourceException dataSourceException) {
            throw new JeusSQLException(_482, getDataSourceId(), dataSourceException);
        } catch (SQLException sqlException) {
            // With this property set, a connection error is only printed and true is still
            // returned, so the pool finishes initializing with fewer connections than the minimum;
            // otherwise the error propagates.
            if (JeusJDBCProperties.KEEP_INITIALIZATION_ON_CONNECTION_ERROR) {
                sqlException.printStackTrace();
                return true;
            } else {
                throw sqlException;
            }
        }
    }

    /** validates if idle physical connection is valid or not. */
    protected void validateIdlePhysicalConnectionInternal(PhysicalConnection phyConn) throws SQLException, ResourceException {
        JDBCPhysicalConnection jdbcPhyConn = (JDBCPhysicalConnection) phyConn;
        // Passing nulls fetches the underlying Connection. checkConnection throws if it is
        // unusable, and that exception is what reports the idle connection as invalid.
        Connection actualCon = jdbcPhyConn.getConnection(null, null);
        //connection validation can fail in normal operation (due to DBMS reboot)
        logicalConnectionPreparer.checkConnection(actualCon, jdbcPhyConn);
    }


    /**
     * A disposable connection is closed through connectionClosed; any other goes back into the
     * pool for reuse.
     */
    public void handleConnectionForFailOver(JDBCPhysicalConnection pcon) {
        if(pcon.isDisposable()) {
            connectionClosed(pcon);
        } else {
            putPhysicalConnectionBack(pcon);
        }
    }

    /**
     * Creates a physical connection directly, with the configured account, instead of taking one
     * from the queue; any exception, checked or not, comes back as a JeusSQLException.
     */
    public JDBCPhysicalConnection createNewPooledConnection() throws SQLException {
        try {
            return (JDBCPhysicalConnection) createPhysicalConnection(
                    new JDBCPhysicalConnectionGroupInfo(poolInfo.getUserName(),poolInfo.getPassword())                               ,
                    false, false);
        } catch (Exception e) {
            throw new JeusSQLException(e);
        }
    }

    public Connection getConnection(String username, String password, boolean shareable) throws SQLException {
        // When the thread is in a transaction, the validity check and the whole acquisition run
        // while holding the GTID's monitor, so other code that synchronizes on the same GTID
        // cannot invalidate it in between.
        GTID gtid = ThreadContexts.getAssociatedTransactionID();
        if (gtid != null) {
            synchronized (gtid) {
                if (gtid.isInvalid()) {
                    if(logger.isLoggable(_510_LEVEL)) {
                        logger.log(_510_LEVEL, _510, gtid);
                    }
                    throw new SQLException(getMessage(_510, gtid));
                } else {
                    return getConnection0(username, password, shareable);
                }
            }
        } else {
            return getConnection0(username, password, shareable);
        }
    }

    private Connection getConnection0(String username, String password, boolean shareable) throws SQLException {
        // The pool state, transaction timeout and thread interrupt are checked before anything is
        // acquired; each failure surfaces as an SQLException through the overrides below.
        checkWorkingNow();
        checkTransactionTimeout();
        checkThreadInterrupted();
        // Only an XA pool with a delegated data source, called while the thread is tied to a null
        // transaction, bypasses the pool; the caller's username and password go straight to the
        // delegate.
        if(isXAPool && nonTxDelegatedDataSource != null && TMCommonService.isAssociatedWithNullTransaction()) {
            return nonTxDelegatedDataSource.getConnection(username, password);
        }
        return innerGetConnection(username, password,false,shareable);
    }

    private JeusConnectionImpl innerGetConnection(String username, String password, boolean returnNullIfEmptyQueue, boolean shareable) throws SQLException {
        try {

            // Null username and null password are replaced independently, e.g. user "app" with a
            // null password connects as "app" with the configured password.
            if (username == null) {
                username = poolInfo.getUserName();
            }
            if (password == null) {
                password = poolInfo.getPassword();
            }

        } catch (DBDataSourceException dataSourceException) {
            throw new JeusSQLException(_482, getDataSourceId(), dataSourceException);
        }

        JDBCPhysicalConnection phyConn = null;
        JeusConnectionImpl vendorWareCon = null;

        try {
            phyConn = (JDBCPhysicalConnection) getPhysicalConnection(
                    new JDBCPhysicalConnectionGroupInfo(username, password),
                    shareable,returnNullIfEmptyQueue,false);

            // A null from the base pool is passed on to the caller unchanged, with no handle
            // registered and no state changed.
            if (phyConn == null) return null;

            vendorWareCon = phyConn.getHandle();
            assert (vendorWareCon != null);

            // Registration follows right after the handle exists, so any failure from here on is
            // cleaned up by closing the handle rather than by destroying the physical connection.
            registerConnectionResource(phyConn, vendorWareCon);

            phyConn.setThreadNameInUse(Thread.currentThread().getName());
            // A new Throwable records the caller's stack at acquisition time; it is attached to
            // both the handle and the physical connection for tracing.
            if (poolInfo.isUseGetConnectionTrace()) {
                vendorWareCon.setConnectionTrace(new Throwable());
                phyConn.setConnectionTrace(vendorWareCon);
            }

            vendorHook.beforeReturnConnection(vendorWareCon);
            // The timeout and interrupt are checked again because acquisition may have waited.
            // Failing here still goes to the catch block, which closes the handle that was already
            // obtained.
            checkTransactionTimeout();
            checkThreadInterrupted();
            // The connection is marked active and time-stamped only after every step that can fail
            // has passed.
            phyConn.changeToActive();
            phyConn.setStateChangedTime(System.currentTimeMillis());
            phyConn.setWrappedHandleForTrace(vendorWareCon);

        } catch (Throwable th) {
            // Cleanup prefers closing the handle; only when no handle was obtained is the physical
            // connection destroyed directly. Cleanup errors are ignored so that the original
            // failure is the one reported.
            try {
                if (vendorWareCon != null) {
                    vendorWareCon.close();
                } else if (phyConn != null) {
                    destroyConnectionDirectly(phyConn);
                }
            } catch (Exception ignored) {}

            if (phyConn == null) {
                logger.log(_363_LEVEL, _363, getDataSourceId(), th);
            } else {
                logger.log(_218_LEVEL, _218, phyConn, th);
            }
            // SQLException and RuntimeException are rethrown unchanged; other checked exceptions
            // and Errors are wrapped in a JeusSQLException.
            if (th instanceof SQLException) throw (SQLException) th;
            else if (th instanceof RuntimeException) throw (RuntimeException) th;
            throw new JeusSQLException(th);
        }
        return vendorWareCon;
    }

    /**
     * Prepares connection/handle of vendor ware, and try pinging DBMS after initialization.
     * {@inheritDoc}
     */
    protected PhysicalConnection preparePhysicalConnectionAndHandle(PhysicalConnection phyConn, boolean shareable, boolean rawXASupport) throws SQLException {
        // Disposable connections are never validated, so they get a single attempt.
        boolean needConnectionValidation = poolInfo.needConnectionValidation() && !phyConn.isDisposable();
        // Captured before any retry, so a purge triggered later targets the generation of the
        // connection first handed in.
        int currentGeneration = phyConn.getGeneration();

        // Retry budget. With validation and a calculated count of 2: the first failure leaves 1
        // and a pooled connection is tried again; the second leaves 0 and a fail-over connection
        // is created; the third leaves -1 and throws. Without validation the budget is 1: one
        // fail-over creation, then the next failure throws.
        int tryCount;
        if (needConnectionValidation) {
            tryCount = getCalculatedValidationRetrialCount();
        } else {
            tryCount = 1;
        }

        JDBCPhysicalConnection jdbcPhyConn = (JDBCPhysicalConnection) phyConn;
        while (true) {
            try {

                //prepare physical connection

                if (rawXASupport) {
                    if(needConnectionValidation) {
                        validateIdlePhysicalConnection(jdbcPhyConn);
                    }
                } else {
                    // prepare physical connection/handle for handling with untrusted real connection
                    logicalConnectionPreparer.prepareConnectionHandle(jdbcPhyConn);

                    // try enlisting as long as connection is acquired in active transaction
                    cacheAndEnlistOnlySharedConnection(phyConn, shareable);

                    if (needConnectionValidation) {
                        validateIdlePhysicalConnection(jdbcPhyConn);
                    }
                    // A failure to set the database session id is only logged and never triggers a
                    // retry.
                    if (dbaHelper != null) {
                        //fail updating values for DBA_SESSIONS does not make connection fail
                        try {
                            dbaHelper.prepareDatabaseSessionId(jdbcPhyConn);
                        } catch (SQLException se) {
                            logger.log(_326_LEVEL, _326, jdbcPhyConn.getConnectionId(), se);
                        }
                    }

                    // The listener is added last, on the success path only, so a connection that
                    // failed and was replaced never gets one.
                    jdbcPhyConn.addConnectionEventListener(new ConnectionEventListenerImpl(jdbcPhyConn));
                }
                return jdbcPhyConn;

            } catch (Exception e) {
                tryCount--;
                if (jdbcPhyConn != null) {
                    if (logger.isLoggable(_220_LEVEL)) {
                        logger.log(_220_LEVEL, _220, jdbcPhyConn, e);
                    }
                    // Each failed connection is reported to the base pool as an error before the
                    // code decides whether to retry.
                    connectionErrorOccurred(jdbcPhyConn);
                }
                // A disposable connection is not retried or replaced; its failure is wrapped and
                // thrown right away.
                if (jdbcPhyConn == null || !jdbcPhyConn.isDisposable()) {
                    if (tryCount < 0) {
                        if (e instanceof SQLException) throw (SQLException) e;
                        else throw new JeusSQLException(
                                getLocalizedString(_417, poolInfo.getConnectionPoolId()), e);
                    }

                    if (needConnectionValidation) {
                        // While budget remains, another connection is taken directly from the pool
                        // and the loop starts over with it. A null result falls through to the
                        // purge and fail-over steps.
                        if (tryCount >= 1) {
                            jdbcPhyConn = (JDBCPhysicalConnection) getPhysicalConnectionDirectly();
                            if(jdbcPhyConn != null) {
                                continue;
                            }
                        }
                        // When the configured destroy policy equals 1, every connection of the
                        // captured generation is purged before a replacement is created.
                        if(poolInfo.getDestroyPolicyOnConnectionValidation() == 1) {
                            purgeAllPhysicalConnections(currentGeneration);
                        }
                    }

                    if (logger.isLoggable(_337_LEVEL)) {
                        logger.log(_337_LEVEL, _337, getDataSourceId());
                    }

                    try {
                        // there was error while preparing pooled connection
                        jdbcPhyConn = (JDBCPhysicalConnection) createPhysicalConnectionForFailOver(jdbcPhyConn);
                        needConnectionValidation = false;
                    } catch (Throwable th) {
                        if (th instanceof SQLException) throw (SQLException) th;
                        if (th instanceof RuntimeException) throw (RuntimeException) th;
                        throw new JeusSQLException(th);
                    }

                } else {
                    throw new JeusSQLException(_8, e);
                }
            }
        }
    }

    protected void checkEnlistedLocalTransaction(TransactionImpl tx) throws SQLException {
        // 1. x-a resource wrapper is a same object as pre-enlisted object
        // 2. x-a resource wrapper wraps local x-a resource which wraps local tx resource,
        //    this resource's connection pool is the same as 'this'
        LocalXAResourceWrapper lrsc = tx.getLocalXAResource();
        // Passes when no local resource is enlisted, or when the enlisted one is a
        // JDBCLocalTxResource of this very pool (identity comparison). Any other local resource,
        // including one from another pool, leads to the SQLException below.
        if (lrsc == null) {
            return;
        } else if (lrsc instanceof JDBCLocalTxResource) {
            JDBCLocalTxResource jdbcLocalTx = (JDBCLocalTxResource) lrsc;
            if (jdbcLocalTx.getConnectionPool() == this) {
                return;
            }
        }
        // another local resource is already enlisted!
        throw new SQLException(getMessage(_344));
    }

    protected PhysicalConnection throwWaitTimeoutException() throws WaitTimeoutException {
        // Never returns normally; it logs and throws. The return type lets callers use it in a
        // return position.
        logger.log(_1012_LEVEL, _1012, poolInfo.getConnectionPoolId());
        throw new WaitTimeoutException(getMessage(_1012, poolInfo.getConnectionPoolId()));
    }

    protected void checkTransactionTimeout() throws SQLException {
        try {
            // Keeps only the message of the ResourceException and does not chain it as the cause;
            // the two methods below adapt the interrupt and pool-state checks the same way.
            super.checkTransactionTimeout();
        } catch (ResourceException e) {
            throw new SQLException(e.getMessage());
        }
    }

    protected void checkThreadInterrupted() throws SQLException {
        try {
            super.checkThreadInterrupted();
        } catch (ResourceException resourceException) {
            throw new SQLException(resourceException.getMessage());
        }
    }

    protected void checkWorkingNow() throws SQLException {
        try {
            super.checkWorkingNow();
        } catch (ResourceException e) {
            throw new SQLException(e.getMessage());
        }
    }


    private void cacheAndEnlistOnlySharedConnection(PhysicalConnection phyConn, boolean shareable) throws SystemException, SQLException, RollbackException, ResourceException {
        // Both flags are read from the configuration on every call, so a change made by update
        // applies to the next connection acquired.
        boolean isLocalTX = getPoolInfo().isLocalTxSupported();
        boolean isGlobalTX = getPoolInfo().isJtaSupported();
        TransactionImpl tx = txManager.getTransaction();

        // The base pool decides first whether enlistment is needed for this connection and
        // transaction.
        if (canSkipEnlistConn(phyConn,tx)) {
            return;
        }

        // Under a global-only pool a non-shareable connection is just marked unshared and never
        // enlisted; with local transactions supported, even non-shareable connections go to the
        // enlistment branch.
        if(!shareable && !isLocalTX) {
            phyConn.setShared(false);
        }
        else {
            // When both are supported, XA enlistment wins and the local transaction check is
            // skipped.
            if (isGlobalTX) {
                phyConn.enlistXAResource(tx);
            } else if (isLocalTX) {
                checkEnlistedLocalTransaction(tx);
                phyConn.enlistLocalTransaction(tx);
            }

            // this was enlisted
            Map matchingInfoToConnMap = matchingInfoToSharedConnMap.get();
            // Only the first enlisted connection for a given group info is recorded and marked
            // shared; later ones are enlisted but not put in the map.
            if (matchingInfoToConnMap.get(phyConn.getPhysicalConnectionGroupInfo()) == null) {
                matchingInfoToConnMap.put(phyConn.getPhysicalConnectionGroupInfo(), phyConn);
                phyConn.setShared(true);
            }

            // A synchronization is registered for each connection enlisted here, so the base pool
            // gets a callback when the transaction completes.
            tx.registerSynchronization(new PhysicalConnectionPool.XAConnectionSynchronization(this, phyConn));
        }
    }

    /**
     * Schedules the session kill trigger of the pooled connection and registers the handle's managed resource.
     *
     * @param pcon pooled connection whose session kill trigger is scheduled.
     * @param vcon wrapped handle object to be added to managed resource list.
     */
    public void registerConnectionResource(JDBCPhysicalConnection pcon, JeusConnectionImpl vcon) {
        // Counterpart of unregisterConnectionResource; both calls need the same handle so that the
        // managed resource added here is the one removed later.
        pcon.scheduleSessionKillTrigger(poolInfo.getSessionKillTimeout());
        ResourceRegistry.addResource(vcon.getManagedResource());
    }


    /**
     * Cancels the session kill trigger and unregisters the managed resource.
     *
     * @param pcon       pooled connection whose session kill trigger is cancelled.
     * @param connection a connection need to be inactivated.
     */
    public void unregisterConnectionResource(JDBCPhysicalConnection pcon, JeusConnectionImpl connection) {
        pcon.cancelSessionKillTrigger();
        ResourceRegistry.removeResource(connection.getManagedResource());
    }

    /**
     * obtains physical connection for XAConnection.
     */
    public JDBCPhysicalConnection getXAControlConnection(boolean getDisposableOnly) throws SQLException {
        // The pool state is checked first; a stopped pool fails before any connection is created
        // or waited for.
        checkWorkingNow();

        try {
            JDBCPhysicalConnection phyConn;
            // With getDisposableOnly, a fresh physical connection is created from the configured
            // account instead of waiting on the queue.
            if (getDisposableOnly) {
                phyConn = (JDBCPhysicalConnection) createPhysicalConnection(
                        new JDBCPhysicalConnectionGroupInfo(poolInfo.getUserName(), poolInfo.getPassword()), true, false);
            } else {
                phyConn = (JDBCPhysicalConnection) waitAndGetPhysicalConnection(new JDBCPhysicalConnectionGroupInfo(poolInfo.getUserName(), poolInfo.getPassword()), false);
            }
            // A null from waiting is returned as null, without any state change, so callers must
            // check for it.
            if(phyConn != null) {
                phyConn.changeToActive();
                phyConn.setStateChangedTime(System.currentTimeMillis());
            }
            return phyConn;
        } catch (Exception e) {
            if (e instanceof SQLException) throw (SQLException) e;
            else throw new JeusSQLException(e);
        }

    }

    /**
     * closes physical connection for XAConnection.
     */
    public void closeXAControlConnection(PhysicalConnection phyConn) {
        // Goes through the same close path as any other connection, so the base pool decides
        // whether to keep or destroy it.
        connectionClosed(phyConn);
    }

    /**
     * obtains raw connection for XA recovery manager.
     */
    public XAConnection getRawXAConnection() throws SQLException {
        // Only XA data source pools can hand out raw XA connections; any other pool type fails
        // before the state check.
        if (poolInfo.getPoolType() != ConnectionPoolType.JDBC_XADS_TYPE) {
            throw new SQLException(getMessage(_343));
        }

        checkWorkingNow();

        JDBCPhysicalConnection rawPhyConn;
        try {
            rawPhyConn = (JDBCPhysicalConnection) getRawPhysicalConnection(
                    new JDBCPhysicalConnectionGroupInfo(poolInfo.getUserName(), poolInfo.getPassword()));
        } catch (Exception e) {
            throw new JeusSQLException(e);
        }
        // A null from the base pool becomes an SQLException, so callers never receive a null
        // XAConnection.
        if (rawPhyConn == null) {
            throw new SQLException(getLocalizedString(_418));
        }

        JeusRawXAConnection xaConn = new JeusRawXAConnection(rawPhyConn);
        // Marked raw before activation; closeRawXAConnection is the matching way back into the
        // pool.
        rawPhyConn.setRawConnection(true);
        rawPhyConn.changeToActive();
        rawPhyConn.setStateChangedTime(System.currentTimeMillis());
        return xaConn;
    }

    /**
     * closes XAConnection for XA recovery manager.
     */
    public void closeRawXAConnection(XAConnection con, boolean abnormalClose) throws SQLException {
        if (poolInfo.getPoolType() != ConnectionPoolType.JDBC_XADS_TYPE) {
            throw new SQLException(getMessage(_343));
        }
        // Only connections produced by getRawXAConnection are accepted, because the physical
        // connection is read back through getDelegated.
        if (!(con instanceof JeusRawXAConnection)) {
            throw new SQLException(getLocalizedString(_419, con));
        }

        JeusRawXAConnection xaConn = (JeusRawXAConnection) con;
        JDBCPhysicalConnection phyConn = xaConn.getDelegated();
        // The abnormal-close flag is set before connectionClosed, so the close path sees it when
        // it decides how to handle the connection.
        phyConn.setShouldForciblyClosed(abnormalClose);
        connectionClosed(phyConn);
    }

    /**
     * Returns logger of object pooled in JDBC connection pool.
     * {@inheritDoc}
     */
    public PrintWriter getLogWriter() throws SQLException {
        // Dispatches on the first matching interface in the order DataSource,
        // ConnectionPoolDataSource, XADataSource. Any other object leads to an unchecked
        // RuntimeException, not an SQLException; the setter and login timeout methods below follow
        // the same order.
        if (dataSourceInstance instanceof DataSource) {
            return ((DataSource) dataSourceInstance).getLogWriter();
        } else if (dataSourceInstance instanceof ConnectionPoolDataSource) {
            return ((ConnectionPoolDataSource) dataSourceInstance).getLogWriter();
        } else if (dataSourceInstance instanceof XADataSource) {
            return ((XADataSource) dataSourceInstance).getLogWriter();
        } else {
            throw new RuntimeException(getLocalizedString(_420));
        }
    }

    /**
     * Sets logger of object pooled in JDBC connection pool.
     * {@inheritDoc}
     */
    public void setLogWriter(PrintWriter out) throws SQLException {
        if (dataSourceInstance instanceof DataSource) {
            ((DataSource) dataSourceInstance).setLogWriter(out);
        } else if (dataSourceInstance instanceof ConnectionPoolDataSource) {
            ((ConnectionPoolDataSource) dataSourceInstance).setLogWriter(out);
        } else if (dataSourceInstance instanceof XADataSource) {
            ((XADataSource) dataSourceInstance).setLogWriter(out);
        } else {
            throw new RuntimeException(getLocalizedString(_420));
        }
    }

    /**
     * Sets login timeout.
     * {@inheritDoc}
     */
    public void setLoginTimeout(int seconds) throws SQLException {
        if (dataSourceInstance instanceof DataSource) {
            ((DataSource) dataSourceInstance).setLoginTimeout(seconds);
        } else if (dataSourceInstance instanceof ConnectionPoolDataSource) {
            ((ConnectionPoolDataSource) dataSourceInstance).setLoginTimeout(seconds);
        } else if (dataSourceInstance instanceof XADataSource) {
            ((XADataSource) dataSourceInstance).setLoginTimeout(seconds);
        } else {
            throw new RuntimeException(getLocalizedString(_420));
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getLoginTimeout() throws SQLException {
        if (dataSourceInstance instanceof DataSource) {
            return ((DataSource) dataSourceInstance).getLoginTimeout();
        } else if (dataSourceInstance instanceof ConnectionPoolDataSource) {
            return ((ConnectionPoolDataSource) dataSourceInstance).getLoginTimeout();
        } else if (dataSourceInstance instanceof XADataSource) {
            return ((XADataSource) dataSourceInstance).getLoginTimeout();
        } else {
            throw new RuntimeException(getLocalizedString(_420));
        }
    }

    /**
     * {@inheritDoc}
     */
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Same dispatch order as the methods above; an unmatched type still throws a
        // RuntimeException instead of the declared SQLFeatureNotSupportedException.
        if (dataSourceInstance instanceof DataSource) {
            return ((DataSource) dataSourceInstance).getParentLogger();
        } else if (dataSourceInstance instanceof ConnectionPoolDataSource) {
            return ((ConnectionPoolDataSource) dataSourceInstance).getParentLogger();
        } else if (dataSourceInstance instanceof XADataSource) {
            return ((XADataSource) dataSourceInstance).getParentLogger();
        } else {
            throw new RuntimeException(getLocalizedString(_420));
        }
    }

    /**
     * Returns Javax.naming.naming.Reference instance which is used in recovery of XADataSource ...
     * it consists of just connection pool name and class name of instance creator.
     * if this is called outside of a server context, ApplicationObjectFactory will be returned
     * and if this is called inside a server context, CommonObjectFactory will be returned
     *
     * @return Reference instance which can re-provide connection pool instance.
     */
    public Reference getXARecoveryReference() throws NamingException {

        Reference reference;

        try {
            //inside a server context, the common object factory is used
            JeusEnvironment.currentServerContext();
            reference = new PropertyReference(this.getClass().getName(), JDBCCommonObjectFactoryClass, null);
        } catch (IllegalStateException xe) {
            //if this does not belong to any server context, the application object factory is used
            reference = new PropertyReference(this.getClass().getName(), JDBCApplicationObjectFactoryClass, null);
        }

        // The pool configuration goes in as the first address, under "connection-pool-info", so
        // the factory can rebuild a pool from the Reference alone.
        reference.add(0, new SerializableRefAddr("connection-pool-info", poolInfo));
        return reference;
    }

    /**
     * Makes connection pool shrink.
     */
    public void forcedShrink() {
        try {
            // Any failure, Errors included, is swallowed and logged only when that level is
            // enabled, so callers never see an exception.
            resizePool(true);
        } catch (Throwable th) {
            if (logger.isLoggable(_334_LEVEL)) {
                logger.log(_334_LEVEL, _334, poolInfo.getConnectionPoolId(), th);
            }
        }
    }


    /**
     * updates the configuration of the pool when JDBC resource is updated.
     */
    public void update(Map<String, Object> properties) throws ConnectionPoolException {
        // Values are snapshotted from poolInfo, overlaid with the string entries of properties (a
        // missing key keeps the current value), and written back in one synchronized block only
        // after every parse succeeded. A malformed number or a non-String value is caught below,
        // the rescheduled tasks are restored, and poolInfo stays as it was.
        if (!onUpdate.compareAndSet(false, true)) return;

        try {
            String user;
            String password;
            try {
                user = poolInfo.getUserName();
                password = poolInfo.getPassword();
            } catch (DBDataSourceException dataSourceException) {
                throw new ConnectionPoolException(getMessage(_482, poolInfo.getConnectionPoolId()), dataSourceException);
            }

            boolean autoCommit;
            boolean isAutoCommitUsed;
            int actionOnConnectionLeak;
            long statementQueryTimeout;
            int minPoolSize;
            int maxPoolSize;
            int poolSizeStep;
            long poolPeriod;
            boolean enableWait;
            long waitTime;
            int maxUseCount;
            boolean needConnectionValidation;
            String checkQuery;
            long checkQueryPeriod;
            long checkQueryTimeout;
            long nonValidationInterval;
            int checkQueryRetrialCount;
            int destroyPolicyOnCheckQuery;
            int statementCacheSize;
            int statementFetchSize;
            boolean enableConnectionTrace;
            boolean useGetConnectionTrace;
            boolean useSetAutoCommitTrace;
            boolean useSqlTrace;
            boolean keepConnectionHandleOpen;
            String nonTxDelegatedDataSourceName;
            DataSource nonTxDelegatedDataSource;
            String oldUserName;
            String oldPassword;

            autoCommit = poolInfo.getAutoCommitValue();
            isAutoCommitUsed = poolInfo.isUseAutoCommit();

            actionOnConnectionLeak = poolInfo.getActionOnConnectionLeak();
            statementQueryTimeout = poolInfo.getStatementQueryTimeout();

            minPoolSize = poolInfo.getMinPoolSize();
            maxPoolSize = poolInfo.getMaxPoolSize();
            poolSizeStep = poolInfo.getPoolSizeStep();
            poolPeriod = poolInfo.getPoolPeriod();
            enableWait = poolInfo.shouldWaitForConnection();
            waitTime = poolInfo.getWaitTimeoutInMillis();

            maxUseCount = poolInfo.getMaxUseCount();

            needConnectionValidation = poolInfo.needConnectionValidation();
            checkQuery = poolInfo.getCheckQuery();
            checkQueryPeriod = poolInfo.getConnectionValidationPeriod();
            checkQueryTimeout = poolInfo.getCheckQueryTimeout();
            nonValidationInterval = poolInfo.getNonValidationInterval();
            checkQueryRetrialCount = poolInfo.getValidationRetrialCount();
            destroyPolicyOnCheckQuery = poolInfo.getDestroyPolicyOnConnectionValidation();

            statementCacheSize = poolInfo.getStatementCacheSize();
            statementFetchSize = poolInfo.getStatementFetchSize();

            enableConnectionTrace = poolInfo.isConnectionTraceEnabled();
            useGetConnectionTrace = poolInfo.isUseGetConnectionTrace();
            useSetAutoCommitTrace = poolInfo.isUseSetAutoCommitTrace();
            useSqlTrace = poolInfo.isSqlTraceEnabled();

            keepConnectionHandleOpen = poolInfo.isKeepConnectionHandleOpen();

            String value;
            nonTxDelegatedDataSourceName = poolInfo.getNonTxDelegatedDataSourceName();
            nonTxDelegatedDataSource = getNonTxDelegatedDataSource();

            boolean needToRollbackPoolPeriodTaskOnError = false;
            boolean needToRollbackCheckQueryPeriodTaskOnError = false;
            boolean needToRefresh = false;
            boolean needToResize = false;

            try {

                value = (String) properties.get("User");
                if (value != null) {
                    user = value;
                }

                value = (String) properties.get("Password");
                if (value != null) {
                    password = value;
                }

                value = (String) properties.get("AutoCommit");
                if (value != null) {
                    // An empty value or "driver" in any case makes the pool stop setting
                    // auto-commit and leaves the old value as it is. Anything else goes through
                    // parseBoolean, so "yes" gives auto-commit false with the setting enabled.
                    if ("".equals(value) || value.equalsIgnoreCase("driver")) {
                        isAutoCommitUsed = false;
                    } else {
                        autoCommit = Boolean.parseBoolean(value);
                        isAutoCommitUsed = true;
                    }
                }

                value = (String) properties.get("ActionOnConnectionLeak");
                if (value != null) {
                    actionOnConnectionLeak = DatabaseResourceJaxbHelper.convertActionOnConnectionLeakToInt(value);
                }
                value = (String) properties.get("StatementQueryTimeout");
                if (value != null) {
                    statementQueryTimeout = Long.parseLong(value);
                }

                value = (String) properties.get("MinPoolSize");
                if (value != null) {
                    minPoolSize = Integer.parseInt(value);
                }
                value = (String) properties.get("MaxPoolSize");
                if (value != null) {
                    maxPoolSize = Integer.parseInt(value);
                }
                value = (String) properties.get("PoolSizeStep");
                if (value != null) {
                    poolSizeStep = Integer.parseInt(value);
                }
                value = (String) properties.get("PoolPeriod");
                if (value != null) {
                    poolPeriod = Long.parseLong(value);
                }
                // Positive periods under one second are raised, e.g. 500 becomes 1000; zero and
                // negative values are left for the scheduling step below.
                if (poolPeriod > 0 && poolPeriod < 1000)
                    poolPeriod = 1000; //If poolPeriod is valid and poolPeriod is less than 1 sec, then change the value into 1000ms
                value = (String) properties.get("EnableWait");
                if (value != null) {
                    enableWait = Boolean.parseBoolean(value);
                }
                value = (String) properties.get("WaitTime");
                if (value != null) {
                    waitTime = Long.parseLong(value);
                }

                value = (String) properties.get("MaxUseCount");
                if (value != null) {
                    maxUseCount = Integer.parseInt(value);
                }

                value = (String) properties.get("CheckQuery");
                // The check query is honoured only when the default connection checker is in use;
                // an empty query turns validation off.
                if (value != null && poolInfo.isDefaultConnectionCheckerUsed()) {
                    if ("".equals(value)) {
                        needConnectionValidation = false;
                    } else {
                        needConnectionValidation = true;
                    }
                    checkQuery = value;
                }
                value = (String) properties.get("CheckQueryPeriod");
                if (value != null) {
                    checkQueryPeriod = Long.parseLong(value);
                }
                value = (String) properties.get("CheckQueryTimeout");
                if (value != null) {
                    checkQueryTimeout = Long.parseLong(value);
                }
                value = (String) properties.get("NonValidationInterval");
                if (value != null) {
                    nonValidationInterval = Long.parseLong(value);
                }
                value = (String) properties.get("CheckQueryRetrialCount");
                if (value != null) {
                    checkQueryRetrialCount = Integer.parseInt(value);
                }
                value = (String) properties.get("DestroyPolicyOnCheckQuery");
                if (value != null) {
                    destroyPolicyOnCheckQuery = DatabaseResourceJaxbHelper.convertDestroyPolicyToInt(value);
                }

                value = (String) properties.get("StatementCachingSize");
                if (value != null) {
                    statementCacheSize = Integer.parseInt(value);
                }
                value = (String) properties.get("StatementFetchSize");
                if (value != null) {
                    statementFetchSize = Integer.parseInt(value);
                }
                value = (String) properties.get("EnableConnectionTrace");
                if (value != null) {
                    enableConnectionTrace = Boolean.parseBoolean(value);
                }
                value = (String) properties.get("UseGetConnectionTrace");
                if (value != null) {
                    useGetConnectionTrace = Boolean.parseBoolean(value);
                }
                value = (String) properties.get("UseSetAutoCommitTrace");
                if (value != null) {
                    useSetAutoCommitTrace = Boolean.parseBoolean(value);
                }
                value = (String) properties.get("UseSqlTrace");
                if (value != null) {
                    useSqlTrace = Boolean.parseBoolean(value);
                }

                value = (String) properties.get("KeepConnectionHandleOpen");
                if (value != null) {
                    keepConnectionHandleOpen = Boolean.parseBoolean(value);
                }

                value = (String) properties.get("DelegationDataSource");
                // For a pool without local or JTA support the key is ignored and only logged.
                // Otherwise a missing or empty value clears the delegation, so an update map
                // without this key removes an existing delegated data source.
                if (!(poolInfo.isLocalTxSupported() || poolInfo.isJtaSupported())) {
                    logger.log(_372_LEVEL, _372, poolInfo.getConnectionPoolId());
                } else {
                    if (value != null && !"".equals(value)) {
                        nonTxDelegatedDataSourceName = value;

                        InitialContext ctx = new InitialContext();
                        try {
                            nonTxDelegatedDataSource = (DataSource) ctx.lookup(value);
                        } finally {
                            ctx.close();
                        }
                    } else {
                        nonTxDelegatedDataSourceName = null;
                        nonTxDelegatedDataSource = null;
                    }
                }

                // The pool task is rescheduled only for a positive period that differs from the
                // current one; zero cancels it, and a negative value leaves it running. Both
                // changes set the rollback flag.
                if (poolPeriod > 0 && poolPeriod != poolInfo.getPoolPeriod()) {
                    poolPeriodTask.cancel();
                    systemScheduler.scheduleWithFixedDelay(poolPeriodTask, poolPeriod, poolPeriod);
                    needToRollbackPoolPeriodTaskOnError = true;
                } else if (poolPeriod == 0) {
                    poolPeriodTask.cancel();
                    needToRollbackPoolPeriodTaskOnError = true;
                }

                // For a nonzero period that differs from the current one, the validator is
                // cancelled and rescheduled, or created first if none exists. When validation is
                // off or the period is zero, any validator is cancelled and the rollback flag is
                // set.
                if (needConnectionValidation && checkQueryPeriod != 0) {
                    if (checkQueryPeriod != poolInfo.getConnectionValidationPeriod()) {
                        if (periodicConnectionValidator != null) {
                            periodicConnectionValidator.cancel();
                        } else {
                            setPeriodicConnectionValidator(new PeriodicConnectionChecker(this));
                        }
                        systemScheduler.scheduleWithFixedDelay(periodicConnectionValidator, checkQueryPeriod, checkQueryPeriod);
                        needToRollbackCheckQueryPeriodTaskOnError = true;
                    }
                } else {
                    if (periodicConnectionValidator != null) {
                        periodicConnectionValidator.cancel();
                    }
                    needToRollbackCheckQueryPeriodTaskOnError = true;
                }


                try {
                    // Read before poolInfo is changed, so after a refresh the old-account
                    // connection queue can still be found and removed.
                    oldUserName = poolInfo.getUserName();
                    oldPassword = poolInfo.getPassword();
                } catch (DBDataSourceException dataSourceException) {
                    throw new ConnectionPoolException(getMessage(_482, poolInfo.getConnectionPoolId()), dataSourceException);
                }

                // The new account is resolved through poolInfo from a configuration map instead of
                // using the raw property values directly.
                Map<String, String> dataSourceConfigurationMap = getDataSourceConfigurationMap(user, password);

                String newUserName;
                String newPassword;
                try {
                    newUserName = poolInfo.getUserName(dataSourceConfigurationMap);
                    newPassword = poolInfo.getPassword(dataSourceConfigurationMap);
                } catch (DBDataSourceException dataSourceException) {
                    throw new ConnectionPoolException(getMessage(_482, poolInfo.getConnectionPoolId()), dataSourceException);
                }

                boolean isUserNameChanged = isDataSourceAccountChanged(oldUserName, newUserName);
                boolean isPasswordChanged = isDataSourceAccountChanged(oldPassword, newPassword);
                if (isUserNameChanged || isPasswordChanged) {
                    needToRefresh = true;

                    // The value must be an Integer when present (a missing key gives -1); a value
                    // of 1 suppresses the refresh even though the account changed.
                    int tryingToChangeUserPasswordSimultaneously
                            = (int) properties.getOrDefault("TryingToChangeUserPasswordSimultaneously", -1);
                    if (tryingToChangeUserPasswordSimultaneously == 1) {
                        needToRefresh = false;
                    }
                }

                int oldMinPoolSize = poolInfo.getMinPoolSize();
                int oldMaxPoolSize = poolInfo.getMaxPoolSize();
                boolean isMinPoolSizeChanged = (oldMinPoolSize != minPoolSize);
                boolean isMaxPoolSizeChanged = (oldMaxPoolSize != maxPoolSize);
                // A resize is requested when either bound changes; a refresh, if also needed,
                // takes precedence below.
                if (isMinPoolSizeChanged || isMaxPoolSizeChanged) {
                    needToResize = true;
                }


            } catch (Throwable th) {

                // Rollback reschedules from poolInfo, which still holds the old values because
                // nothing has been written yet; a period of zero or less leaves the pool task
                // cancelled.
                if (needToRollbackPoolPeriodTaskOnError) {
                    poolPeriodTask.cancel();
                    if (poolInfo.getPoolPeriod() > 0) {
                        systemScheduler.scheduleWithFixedDelay(poolPeriodTask, poolInfo.getPoolPeriod(), poolInfo.getPoolPeriod());
                    }
                }

                if (needToRollbackCheckQueryPeriodTaskOnError) {
                    if (periodicConnectionValidator != null) {
                        periodicConnectionValidator.cancel();
                    }
                    // The validator is rescheduled only if the old configuration had validation on
                    // with a positive period; a validator created during this call stays cancelled
                    // otherwise.
                    if (poolInfo.needConnectionValidation() && poolInfo.getConnectionValidationPeriod() > 0) {
                        systemScheduler.scheduleWithFixedDelay(periodicConnectionValidator, poolInfo.getConnectionValidationPeriod(), poolInfo.getConnectionValidationPeriod());
                    }
                }

                if (th instanceof ConnectionPoolException) {
                    throw (ConnectionPoolException) th;
                }
                throw new ConnectionPoolException(getMessage(_207, poolInfo.getConnectionPoolId()), th);
            }


            // All writes happen inside one block on the pool's monitor, so code that synchronizes
            // on the pool never sees a partial set of new values.
            synchronized (this) {
                poolInfo.setUserName(user);
                poolInfo.setPassword(password);

                poolInfo.setAutoCommitUsed(isAutoCommitUsed);
                poolInfo.setAutoCommitValue(autoCommit);
                poolInfo.setActionOnConnectionLeak(actionOnConnectionLeak);
                poolInfo.setStatementQueryTimeout(statementQueryTimeout);

                poolInfo.setMinPoolSize(minPoolSize);
                poolInfo.setMaxPoolSize(maxPoolSize);
                // Statistics get the new bounds in the same block, so they match poolInfo.
                poolStats.setMinPoolSize(minPoolSize);
                poolStats.setMaxPoolSize(maxPoolSize);
                poolInfo.setPoolSizeStep(poolSizeStep);
                poolInfo.setPoolPeriod(poolPeriod);
                poolInfo.setShouldWaitForConnection(enableWait);
                poolInfo.setWaitTimeoutInMillis(waitTime);

                poolInfo.setNeedConnectionValidation(needConnectionValidation);
                poolInfo.setCheckQuery(checkQuery);
                poolInfo.setCheckQueryTimeout(checkQueryTimeout);
                poolInfo.setConnectionValidationPeriod(checkQueryPeriod);
                poolInfo.setValidationRetrialCount(checkQueryRetrialCount);
                poolInfo.setNonValidationInterval(nonValidationInterval);
                poolInfo.setDestroyPolicyOnConnectionValidation(destroyPolicyOnCheckQuery);

                poolInfo.setStatementFetchSize(statementFetchSize);
                poolInfo.setStatementCacheSize(statementCacheSize);

                poolInfo.setMaxUseCount(maxUseCount);
                poolInfo.setConnectionTraceEnabled(enableConnectionTrace);
                poolInfo.setUseGetConnectionTrace(useGetConnectionTrace);
                poolInfo.setUseSetAutoCommitTrace(useSetAutoCommitTrace);
                poolInfo.setUseSQLTrace(useSqlTrace);
                // The statement wrapper is switched on and off together with SQL tracing.
                poolInfo.setUseStatementWrapper(useSqlTrace);
                poolInfo.setKeepConnectionHandleOpen(keepConnectionHandleOpen);

                // The required flag follows whether a delegated data source was resolved above.
                if (nonTxDelegatedDataSource != null && !"".equals(nonTxDelegatedDataSource)) {
                    poolInfo.setNonTxDelegatedDataSourceRequired(true);
                } else {
                    poolInfo.setNonTxDelegatedDataSourceRequired(false);
                }
                poolInfo.setNonTxDelegatedDataSourceName(nonTxDelegatedDataSourceName);
                setNonTxDelegatedDataSource(nonTxDelegatedDataSource);
            }

            // Runs after the new values are in place and before the refresh or resize below.
            poolInfo.invalidateOldConfiguration();

            if (needToRefresh) {
                try {
                    // The pool is refreshed to the new bounds, and then the queue keyed by the old
                    // account is removed. Failures are only logged, so the update still counts as
                    // applied.
                    refreshPool(poolInfo.getMinPoolSize(), poolInfo.getMaxPoolSize());
                    super.removeOldConnectionQueueAfterUpdatingDataSourceAccounts(new JDBCPhysicalConnectionGroupInfo(oldUserName, oldPassword));
                } catch (Throwable throwable) {
                    logger.log(_375_LEVEL, _375, poolInfo.getConnectionPoolId(), throwable);
                }
            } else if (needToResize) {
                try {
                    // A resize failure is likewise only logged.
                    resizePool(true);
                } catch (Throwable throwable) {
                    logger.log(_371_LEVEL, _371, poolInfo.getConnectionPoolId(), throwable);
                }
            }
            // Logged even when the refresh or resize above failed.
            logger.log(_373_LEVEL, _373, poolInfo.getConnectionPoolId());

        } finally {
            onUpdate.set(false);
        }
    }

    private Map<String, String> getDataSourceConfigurationMap(String user, String password) {
        Map<String, String> dataSourceConfigurationMap = new HashMap<>();

        // The port is stored as its string form; user and password are the values after the
        // property overlay, not the stored ones.
        dataSourceConfigurationMap.put("data-source-id",     poolInfo.getConnectionPoolId());
        dataSourceConfigurationMap.put("export-name",        poolInfo.getJndiExportName());
        dataSourceConfigurationMap.put("vendor",             poolInfo.getDriverVendorName());
        dataSourceConfigurationMap.put("data-source-class-name", poolInfo.getDataSourceClassName());
        dataSourceConfigurationMap.put("server-name",        poolInfo.getServerName());
        dataSourceConfigurationMap.put("port-number",        String.valueOf(poolInfo.getPortNumber()));
        dataSourceConfigurationMap.put("database-name",      poolInfo.getDatabaseName());
        dataSourceConfigurationMap.put("user",               user);
        dataSourceConfigurationMap.put("password",           password);

        return dataSourceConfigurationMap;
    }

    private boolean isDataSourceAccountChanged(String oldAccount, String newAccount) {
        // Null-aware comparison: null to null is unchanged, null to "x" is a change, and "a" to
        // null is a change.
        if (oldAccount == null) {
            return (newAccount != null);
        } else {
            return !oldAccount.equals(newAccount);
        }
    }

    /**
     * Returns type ID of ConnectionPool.
     * @return typeId
     */
    public ConnectionPoolType getType() {
        return poolInfo.getPoolType();
    }

    /**
     * {@inheritDoc}
     */
    public JDBCConnectionPoolInfo getConnectionPoolInfo() {
        return poolInfo;
    }

    /**
     * return datasource id
     * {@inheritDoc}
     */
    public String getName() {
        // Guards against a null poolInfo, which getDataSourceId below does not.
        if (poolInfo != null) {
            return poolInfo.getConnectionPoolId();
        } else {
            return "<NOT INITIALIZED>";
        }
    }

    /**
     * Internally called.
     * @return dataSourceId
     */
    public String getDataSourceId() {
        return poolInfo.getConnectionPoolId();
    }

    /**
     * @return ConnectionInfo array of pool
     */
    public JDBCPhysicalConnectionInfo[] getPhysicalConnectionInfoArray() {
        List<PhysicalConnectionInfo> infoList = getPhysicalConnectionInfoArrayInternal();

        // One timestamp is used for every entry, so the state times are consistent with each
        // other; e.g. now 10,000 ms and a change at 7,500 ms gives a state time of 2,500 ms.
        long currentTime = System.currentTimeMillis();
        for (PhysicalConnectionInfo physicalConnectionInfo : infoList) {
            physicalConnectionInfo.setStateTime(currentTime - physicalConnectionInfo.getStateChangedTime());
        }

        return infoList.toArray(new JDBCPhysicalConnectionInfo[infoList.size()]);
    }

    @Override
    protected List<PhysicalConnectionInfo> getPhysicalConnectionInfoArrayInternal() {
        // Each base entry is cast to the JDBC info type and given its connection's statement
        // cache.
        List<PhysicalConnectionInfo> infoList = super.getPhysicalConnectionInfoArrayInternal();

        for (PhysicalConnectionInfo physicalConnectionInfo : infoList) {
            JDBCPhysicalConnectionInfo info = (JDBCPhysicalConnectionInfo) physicalConnectionInfo;
            info.setStatementCacheInfo(info.getPhysicalConnection().getStatementCache());
        }

        return infoList;
    }

    /**
     * @return user name of datasource object
     */
    public String getUserName() throws DBDataSourceException {
        return poolInfo.getUserName();
    }

    /**
     * Returns waiting thread count of this pool.
     * @return long value of waiting thread count
     */
    public long getWaitingThreadCount() {
        // Reports the statistic's current value, not a peak or total.
        return getWaitingThreadCountStatistic().getCurrent();
    }

    /**
     * Returns DataSource object which this pool use to get connection if there is no current active transaction
     * @return DataSource which return handle which doesn't require active transaction
     */
    public DataSource getNonTxDelegatedDataSource() {
        return nonTxDelegatedDataSource;
    }

    /**
     * {@inheritDoc }
     */
    public boolean changeFailedState(boolean expect, boolean update) {
        // Returns false without changing anything when the current state differs from expect.
        return failed.compareAndSet(expect, update);
    }

    /**
     * {@inheritDoc }
     */
    public boolean isFailed() {
        return failed.get();
    }

    public Object getActualDataSourceInstance() {
        return dataSourceInstance;
    }

    public boolean isEmulatedXAPool() {
        // Emulated XA here means that local transactions are supported.
        return poolInfo.isLocalTxSupported();
    }

    public JDBCConnectionPoolInfo getPoolInfo() {
        return poolInfo;
    }

    public ConnectionPoolDBAHelper getDbaHelper() {
        return dbaHelper;
    }

    /**
     * @return true if delegated datasource is set
     */
    public boolean isHandleNullTransaction() {
        // Requires both the configured flag and a resolved data source; either one alone gives
        // false.
        return poolInfo.isNonTxDelegatedDataSourceRequired() && nonTxDelegatedDataSource != null;
    }

    public String getDriverVendorName() {
        return poolInfo.getDriverVendorName();
    }

    public static String getConnectionTraceAsString(Throwable trace) {
       // Uses 3 as the second argument of the two-argument overload.
       return getConnectionTraceAsString(trace, 3);
    }

    public void setNonTxDelegatedDataSource(DataSource nonTxDelegatedDataSource ) {
        // Also used by initialize and update; getConnection0 reads the field, so setting it to
        // null stops delegation.
        this.nonTxDelegatedDataSource = nonTxDelegatedDataSource ;
    }

    /**
     * {@inheritDoc }
     */
    public void handleDownEvent(boolean planned) {
        // Purges every connection of the current generation before marking the pool failed; the
        // planned flag is not used.
        purgeAllPhysicalConnections(poolInfo.getGeneration());
        changeFailedState(false, true);
    }

    /**
     * {@inheritDoc }
     */
    public void handleUpEvent() {
        // Clears the failed state only if it was set.
        changeFailedState(true, false);
    }

}
