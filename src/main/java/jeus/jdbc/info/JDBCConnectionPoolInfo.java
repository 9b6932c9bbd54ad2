/*
 * A mutable settings bean for one database data source and its pool. It stays serializable for
 * transfer, while the vendor data source object and the observer are left out. The account lives
 * in the same Properties that DataSourceGenerator applies to the vendor class, so getUserName and
 * getPassword read the "user" and "password" keys, and the password is decoded when it is base64.
 * getDataSource builds the vendor object lazily under the object's lock and caches it until
 * setProperties or invalidateOldConfiguration clears it. getPoolType maps the data source type to
 * the pool type that JDBCPhysicalConnection uses to choose between XA and pooled connections.
 */
package jeus.jdbc.info;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import jeus.connector.pool.ConnectionPoolInfo;
import jeus.connector.pool.ConnectionPoolType;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.datasource.DBDataSourceType;
import jeus.jdbc.datasource.DataSourceGenerator;
import jeus.server.config.Observer;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage_JDBC;

/**
 * The configuration of a database data source and its connection pool. The account is kept among
 * the properties set on the vendor's data source class ("user", "password"); a password may be
 * written {base64}... Times are in milliseconds.
 */
public class JDBCConnectionPoolInfo implements ConnectionPoolInfo, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The password prefix; the text after these eight characters is taken as base64.
     */
    private static final String BASE64 = "{base64}";

    /**
     * Names the pool in the error messages of decode, validate and DataSourceGenerator.
     */
    private String connectionPoolId;
    private String jndiExportName;
    /**
     * DataSourceGenerator loads it with Class.forName and builds it through its no-argument
     * constructor.
     */
    private String dataSourceClassName;
    private String driverVendorName;
    private String serverName;
    /**
     * Boxed, so an unset port is null rather than 0.
     */
    private Integer portNumber;
    private String databaseName;
    /**
     * Also decides the pool type and JTA support; a null type counts as non-XA.
     */
    private DBDataSourceType dataSourceType;
    /**
     * Replaced wholesale by setProperties; setUserName and setPassword edit it in place.
     */
    private Properties properties = new Properties();
    private boolean localTxSupported;
    private boolean dbaDataSourceUsed;
    private boolean nonTxDelegatedDataSourceRequired;
    private String nonTxDelegatedDataSourceName;

    private boolean autoCommitValue;
    /**
     * When false, LogicalConnectionPreparerImpl leaves the driver's auto-commit alone, so
     * autoCommitValue has no effect there.
     */
    private boolean useAutoCommit;
    private int actionOnConnectionLeak;
    private long statementQueryTimeout;
    /**
     * validate checks only that this does not exceed maxPoolSize.
     */
    private int minPoolSize;
    private int maxPoolSize;
    private int poolSizeStep;
    private long poolPeriod;
    private boolean shouldWaitForConnection;
    private long waitTimeoutInMillis;
    private int maxUseCount;
    private boolean needConnectionValidation;
    private String checkQuery;
    /**
     * LogicalConnectionPreparerImpl rounds this up to whole seconds for the JDBC timeout: 1500
     * becomes 2, 1000 stays 1, and 0 stays 0.
     */
    private long checkQueryTimeout;
    private long nonValidationInterval;
    private long connectionValidationPeriod;
    private int validationRetrialCount;
    private int destroyPolicyOnConnectionValidation;
    private int statementCacheSize;
    private int statementFetchSize;
    private boolean connectionTraceEnabled;
    private boolean useGetConnectionTrace;
    private boolean useSetAutoCommitTrace;
    private boolean useSQLTrace;
    private boolean useStatementWrapper;
    private boolean keepConnectionHandleOpen;
    /**
     * Volatile, so a read without the lock sees the latest generation that was set.
     */
    private volatile int generation;
    /**
     * Transient and rebuilt on demand: after deserialization it is null, so the next getDataSource
     * makes a new vendor object.
     */
    private transient Object dataSource;
    /**
     * Transient, so a deserialized copy has no observer.
     */
    private transient Observer databaseTypeModifyObserver;

    public String getConnectionPoolId() { return connectionPoolId; }
    public void setConnectionPoolId(String id) { connectionPoolId = id; }
    public String getJndiExportName() { return jndiExportName; }
    public void setJndiExportName(String name) { jndiExportName = name; }
    public String getDataSourceClassName() { return dataSourceClassName; }
    public void setDataSourceClassName(String name) { dataSourceClassName = name; }
    public String getDriverVendorName() { return driverVendorName; }
    public void setDriverVendorName(String vendor) { driverVendorName = vendor; }
    /**
     * The same value as getDriverVendorName.
     */
    public String getDBMSType() { return driverVendorName; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public Integer getPortNumber() { return portNumber; }
    public void setPortNumber(Integer portNumber) { this.portNumber = portNumber; }
    public String getDatabaseName() { return databaseName; }
    public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }
    public DBDataSourceType getDataSourceType() { return dataSourceType; }
    public void setDataSourceType(DBDataSourceType type) { dataSourceType = type; }

    public ConnectionPoolType getPoolType() {
        // Only XA_DATA_SOURCE gives the XA pool type; DATA_SOURCE, CONNECTION_POOL_DATA_SOURCE,
        // CLUSTER_DATA_SOURCE and null all give the pooled type.
        return dataSourceType == DBDataSourceType.XA_DATA_SOURCE ? ConnectionPoolType.JDBC_XADS_TYPE : ConnectionPoolType.JDBC_CPDS_TYPE;
    }

    /**
     * The same test as getPoolType, so JTA support and the XA pool type always agree.
     */
    public boolean isJtaSupported() { return dataSourceType == DBDataSourceType.XA_DATA_SOURCE; }
    public boolean isLocalTxSupported() { return localTxSupported; }
    public void setLocalTxSupported(boolean supported) { localTxSupported = supported; }
    public boolean isDbaDataSourceUsed() { return dbaDataSourceUsed; }
    public boolean isNonTxDelegatedDataSourceRequired() { return nonTxDelegatedDataSourceRequired; }
    public void setNonTxDelegatedDataSourceRequired(boolean required) { nonTxDelegatedDataSourceRequired = required; }
    public String getNonTxDelegatedDataSourceName() { return nonTxDelegatedDataSourceName; }
    public void setNonTxDelegatedDataSourceName(String name) { nonTxDelegatedDataSourceName = name; }

    /** The properties set on the vendor's data source class. */
    public Properties getProperties() { return properties; }

    /**
     * Clearing the cached object makes the next getDataSource apply the new properties; because it
     * shares the lock with getDataSource, a swap never happens during a build.
     */
    public synchronized void setProperties(Properties properties) {
        this.properties = properties;
        dataSource = null;
    }

    /** The vendor's data source object, made from the properties once. */
    public synchronized Object getDataSource() throws DBDataSourceException {
        // A failed build leaves the field null, so the next call tries again.
        if (dataSource == null) {
            dataSource = DataSourceGenerator.getDataSource(this);
        }
        return dataSource;
    }

    /** Forgets the data source object made from the settings before an update. */
    public synchronized void invalidateOldConfiguration() {
        dataSource = null;
    }

    /**
     * Null when no user property is set, which makes JDBCPhysicalConnection use the data source's
     * no-argument calls.
     */
    public String getUserName() throws DBDataSourceException { return properties.getProperty("user"); }
    /**
     * Goes through decode, so a {base64} value comes back as plain text and a malformed one
     * throws.
     */
    public String getPassword() throws DBDataSourceException { return decode(properties.getProperty("password")); }
    /**
     * Reads the same keys from a given configuration map instead of the current properties, with
     * the same password decoding.
     */
    public String getUserName(Map<String, String> configuration) throws DBDataSourceException { return configuration.get("user"); }
    public String getPassword(Map<String, String> configuration) throws DBDataSourceException { return decode(configuration.get("password")); }
    public void setUserName(String user) { setProperty("user", user); }
    public void setPassword(String password) { setProperty("password", password); }

    /**
     * Does not clear the cached vendor object, so a new user or password reaches it only after
     * setProperties or invalidateOldConfiguration. A null value removes the key, because
     * Properties does not accept null values.
     */
    private synchronized void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    private String decode(String password) throws DBDataSourceException {
        if (password == null || !password.startsWith(BASE64)) {
            // Null and plain passwords pass through unchanged.
            return password;
        }
        try {
            // The decoded bytes are read as UTF-8.
            return new String(Base64.getDecoder().decode(password.substring(BASE64.length())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed base64 becomes a DBDataSourceException naming the pool, with the decoder's
            // exception as its cause.
            throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._482, connectionPoolId), e);
        }
    }

    /** The pool's sizes must fit together. */
    public void validate() throws DBDataSourceException {
        // Min 10 with max 5 fails and equal sizes pass; no other size rule is checked.
        if (minPoolSize > maxPoolSize) {
            throw new DBDataSourceException(ErrorMsgManager.getLocalizedString(JeusMessage_JDBC._104, connectionPoolId, minPoolSize, maxPoolSize));
        }
    }

    public boolean getAutoCommitValue() { return autoCommitValue; }
    public void setAutoCommitValue(boolean value) { autoCommitValue = value; }
    /** False when auto-commit is left to the driver. */
    public boolean isUseAutoCommit() { return useAutoCommit; }
    /**
     * Sets useAutoCommit, the flag that isUseAutoCommit reports.
     */
    public void setAutoCommitUsed(boolean used) { useAutoCommit = used; }
    public int getActionOnConnectionLeak() { return actionOnConnectionLeak; }
    public void setActionOnConnectionLeak(int action) { actionOnConnectionLeak = action; }
    public long getStatementQueryTimeout() { return statementQueryTimeout; }
    public void setStatementQueryTimeout(long timeout) { statementQueryTimeout = timeout; }
    public int getMinPoolSize() { return minPoolSize; }
    public void setMinPoolSize(int size) { minPoolSize = size; }
    public int getMaxPoolSize() { return maxPoolSize; }
    public void setMaxPoolSize(int size) { maxPoolSize = size; }
    public int getPoolSizeStep() { return poolSizeStep; }
    public void setPoolSizeStep(int step) { poolSizeStep = step; }
    public long getPoolPeriod() { return poolPeriod; }
    public void setPoolPeriod(long period) { poolPeriod = period; }
    public boolean shouldWaitForConnection() { return shouldWaitForConnection; }
    public void setShouldWaitForConnection(boolean wait) { shouldWaitForConnection = wait; }
    public long getWaitTimeoutInMillis() { return waitTimeoutInMillis; }
    public void setWaitTimeoutInMillis(long timeout) { waitTimeoutInMillis = timeout; }
    public int getMaxUseCount() { return maxUseCount; }
    public void setMaxUseCount(int count) { maxUseCount = count; }
    public boolean needConnectionValidation() { return needConnectionValidation; }
    public void setNeedConnectionValidation(boolean need) { needConnectionValidation = need; }
    public String getCheckQuery() { return checkQuery; }
    public void setCheckQuery(String query) { checkQuery = query; }
    public long getCheckQueryTimeout() { return checkQueryTimeout; }
    public void setCheckQueryTimeout(long timeout) { checkQueryTimeout = timeout; }
    public long getNonValidationInterval() { return nonValidationInterval; }
    public void setNonValidationInterval(long interval) { nonValidationInterval = interval; }
    public long getConnectionValidationPeriod() { return connectionValidationPeriod; }
    public void setConnectionValidationPeriod(long period) { connectionValidationPeriod = period; }
    public int getValidationRetrialCount() { return validationRetrialCount; }
    public void setValidationRetrialCount(int count) { validationRetrialCount = count; }
    /** 1: all connections of the failed connection's generation are closed. */
    public int getDestroyPolicyOnConnectionValidation() { return destroyPolicyOnConnectionValidation; }
    public void setDestroyPolicyOnConnectionValidation(int policy) { destroyPolicyOnConnectionValidation = policy; }
    public int getStatementCacheSize() { return statementCacheSize; }
    public void setStatementCacheSize(int size) { statementCacheSize = size; }
    public int getStatementFetchSize() { return statementFetchSize; }
    public void setStatementFetchSize(int size) { statementFetchSize = size; }
    public boolean isConnectionTraceEnabled() { return connectionTraceEnabled; }
    public void setConnectionTraceEnabled(boolean enabled) { connectionTraceEnabled = enabled; }
    public boolean isUseGetConnectionTrace() { return useGetConnectionTrace; }
    public void setUseGetConnectionTrace(boolean use) { useGetConnectionTrace = use; }
    public boolean isUseSetAutoCommitTrace() { return useSetAutoCommitTrace; }
    public void setUseSetAutoCommitTrace(boolean use) { useSetAutoCommitTrace = use; }
    public boolean isSqlTraceEnabled() { return useSQLTrace; }
    public void setUseSQLTrace(boolean use) { useSQLTrace = use; }
    public void setUseStatementWrapper(boolean use) { useStatementWrapper = use; }
    public boolean isKeepConnectionHandleOpen() { return keepConnectionHandleOpen; }
    public void setKeepConnectionHandleOpen(boolean keep) { keepConnectionHandleOpen = keep; }
    /** The check query is the validation; no other checker can be configured. */
    public boolean isDefaultConnectionCheckerUsed() { return true; }
    /** Time after which the database session of a connection lent out is ended; 0 for never. */
    public long getSessionKillTimeout() { return 0; }
    public int getGeneration() { return generation; }
    public void setGeneration(int generation) { this.generation = generation; }
    public Observer getDatabaseTypeModifyObserver() { return databaseTypeModifyObserver; }
    public void setDatabaseTypeModifyObserver(Observer observer) { databaseTypeModifyObserver = observer; }
}
