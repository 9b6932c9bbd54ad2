/*
 * Builds the runtime settings of one data source from its domain.xml bindings.
 * getJDBCConnectionPoolInfo copies a database element's identity and connection properties, then
 * resolves every optional database and pool value through value and pool, which ask XMLUtils for
 * the schema default when the element leaves a value unset. The two convert methods turn schema
 * strings into the ints that JDBCConnectionPoolInfo stores. getClusterDSInfo carries only a
 * cluster data source's id, export name and ordered component list.
 */
package jeus.descriptor.bind;

import java.util.Properties;

import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.datasource.DBDataSourceType;
import jeus.jdbc.info.ClusterDSInfo;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.ActionOnResourceLeakType;
import jeus.xml.binding.jeusDD.AutoCommitType;
import jeus.xml.binding.jeusDD.ClusterDsType;
import jeus.xml.binding.jeusDD.ConnectionPoolType;
import jeus.xml.binding.jeusDD.DatabaseType;
import jeus.xml.binding.jeusDD.PropertyType;

/** Turns the data source elements of domain.xml into pool and cluster data source infos; unset values take the schema's defaults. */
public class DatabaseResourceJaxbHelper {

    public static JDBCConnectionPoolInfo getJDBCConnectionPoolInfo(DatabaseType database) throws DBDataSourceException {
        JDBCConnectionPoolInfo info = new JDBCConnectionPoolInfo();
        info.setConnectionPoolId(database.getDataSourceId());
        info.setJndiExportName(database.getExportName());
        info.setDataSourceClassName(database.getDataSourceClassName());
        // Maps the schema's data source type onto DBDataSourceType by constant name, so the two
        // enums must share names; Enum.valueOf throws IllegalArgumentException for a name with no
        // match.
        info.setDataSourceType(DBDataSourceType.valueOf(database.getDataSourceType().name()));
        info.setDriverVendorName(database.getVendor());
        info.setServerName(database.getServerName());
        info.setPortNumber(database.getPortNumber());
        info.setDatabaseName(database.getDatabaseName());

        Properties properties = new Properties();
        // put skips null values, so an unset field leaves no key rather than the text null;
        // numbers go in through toString, e.g. port 1521 becomes the string 1521.
        put(properties, "serverName", database.getServerName());
        put(properties, "portNumber", database.getPortNumber());
        put(properties, "databaseName", database.getDatabaseName());
        put(properties, "user", database.getUser());
        put(properties, "password", database.getPassword());
        put(properties, "loginTimeout", database.getLoginTimeout());
        // Free property elements are set last, so one named like serverName or user replaces the
        // value set above.
        for (PropertyType property : database.getProperty()) {
            properties.setProperty(property.getName(), property.getValue());
        }
        info.setProperties(properties);

        // An unset autoCommit takes the schema default. DRIVER gives used false, leaving the
        // driver's own setting alone; TRUE gives used true and value true; FALSE gives used true
        // and value false.
        AutoCommitType autoCommit = value(database.getAutoCommit(), DatabaseType.class, "autoCommit", AutoCommitType.class);
        info.setAutoCommitUsed(autoCommit != AutoCommitType.DRIVER);
        info.setAutoCommitValue(autoCommit == AutoCommitType.TRUE);
        info.setStatementQueryTimeout(value(database.getStmtQueryTimeout(), DatabaseType.class, "stmtQueryTimeout", Long.class));
        info.setLocalTxSupported(value(database.getSupportXaEmulation(), DatabaseType.class, "supportXaEmulation", Boolean.class));
        // A missing leak action counts as 0, the same number as NoAction.
        info.setActionOnConnectionLeak(database.getActionOnConnectionLeak() == null ? 0
                : convertActionOnConnectionLeakToInt(database.getActionOnConnectionLeak().value()));

        // Without a pool element an empty ConnectionPoolType is read, so every pool value below
        // resolves to its schema default; the database binding itself is not changed.
        ConnectionPoolType pool = database.getConnectionPool() != null ? database.getConnectionPool() : new ConnectionPoolType();
        info.setMinPoolSize(pool(pool.getMin(), "min", Integer.class));
        info.setMaxPoolSize(pool(pool.getMax(), "max", Integer.class));
        info.setPoolSizeStep(pool(pool.getStep(), "step", Integer.class));
        info.setPoolPeriod(pool(pool.getPeriod(), "period", Long.class));
        info.setShouldWaitForConnection(pool(pool.getEnableWait(), "enableWait", Boolean.class));
        info.setWaitTimeoutInMillis(pool(pool.getWaitTime(), "waitTime", Long.class));
        info.setMaxUseCount(pool(pool.getMaxUseCount(), "maxUseCount", Integer.class));
        // Validation is on only for a non-null, non-empty check query; an empty string leaves it
        // off yet is still stored as the query.
        info.setNeedConnectionValidation(pool.getCheckQuery() != null && !pool.getCheckQuery().isEmpty());
        info.setCheckQuery(pool.getCheckQuery());
        info.setCheckQueryTimeout(pool(pool.getCheckQueryTimeout(), "checkQueryTimeout", Long.class));
        info.setNonValidationInterval(pool(pool.getNonValidationInterval(), "nonValidationInterval", Long.class));
        info.setConnectionValidationPeriod(pool(pool.getCheckQueryPeriod(), "checkQueryPeriod", Long.class));
        info.setValidationRetrialCount(pool(pool.getCheckQueryRetrialCount(), "checkQueryRetrialCount", Integer.class));
        // A missing policy passes the empty string, which convertDestroyPolicyToInt maps to 0.
        info.setDestroyPolicyOnConnectionValidation(convertDestroyPolicyToInt(pool.getDestroyPolicyOnCheckQuery() == null
                ? "" : pool.getDestroyPolicyOnCheckQuery().value()));
        info.setStatementCacheSize(pool(pool.getStmtCachingSize(), "stmtCachingSize", Integer.class));
        info.setStatementFetchSize(pool(pool.getStmtFetchSize(), "stmtFetchSize", Integer.class));
        info.setConnectionTraceEnabled(pool(pool.getConnectionTrace(), "connectionTrace", Boolean.class));
        info.setUseGetConnectionTrace(pool(pool.getGetConnectionTrace(), "getConnectionTrace", Boolean.class));
        info.setUseSetAutoCommitTrace(pool(pool.getAutoCommitTrace(), "autoCommitTrace", Boolean.class));
        info.setUseSQLTrace(pool(pool.getUseSqlTrace(), "useSqlTrace", Boolean.class));
        info.setKeepConnectionHandleOpen(pool(pool.getKeepConnectionHandleOpen(), "keepConnectionHandleOpen", Boolean.class));
        info.setNonTxDelegatedDataSourceName(pool.getDelegationDatasource());
        // Delegation is required exactly when a delegation data source name is given.
        info.setNonTxDelegatedDataSourceRequired(pool.getDelegationDatasource() != null);
        return info;
    }

    /**
     * The component ids keep their configured order, which ClusterDataSourceManager follows when
     * it tries them.
     */
    public static ClusterDSInfo getClusterDSInfo(ClusterDsType clusterDs) throws DBDataSourceException {
        return new ClusterDSInfo(clusterDs.getDataSourceId(), clusterDs.getExportName(), clusterDs.getComponentDataSources().getDataSource());
    }

    /** NoAction (or empty) 0, Warning 1, AutoClose 2. */
    public static int convertActionOnConnectionLeakToInt(String action) {
        // The number is the enum constant's ordinal, so it follows the declaration order of
        // ActionOnResourceLeakType; an empty string returns 0 without consulting the enum.
        return action.isEmpty() ? 0 : ActionOnResourceLeakType.fromValue(action).ordinal();
    }

    /** FailedConnectionOnly (or empty) 0, AllConnections 1. */
    public static int convertDestroyPolicyToInt(String policy) {
        // Only the exact string AllConnections gives 1; any other text, including another letter
        // case, gives 0.
        return "AllConnections".equals(policy) ? 1 : 0;
    }

    private static void put(Properties properties, String key, Object value) {
        if (value != null) {
            properties.setProperty(key, value.toString());
        }
    }

    /**
     * Keeps a set value; otherwise takes the default the schema declares for that property of the
     * binding class and casts it with type.cast, so a property without a default yields null.
     */
    private static <T> T value(T value, Class<?> bindingClass, String property, Class<T> type) {
        return value != null ? value : type.cast(XMLUtils.getDefaultValue(bindingClass, property, type));
    }

    /**
     * Shorthand for value with ConnectionPoolType as the binding class, used for every
     * connection-pool element.
     */
    private static <T> T pool(T value, String property, Class<T> type) {
        return value(value, ConnectionPoolType.class, property, type);
    }
}
