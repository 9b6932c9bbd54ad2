/*
 * Applies runtime changes to one data source's database settings. The constructor fixes the
 * configuration path for that data source, lists the child keys it handles and builds a separate
 * observer for the connectionPool subtree. applyChanges walks each changed child key: user,
 * password, autoCommit, stmtQueryTimeout and actionOnConnectionLeak are pushed to the connection
 * pool through updateCP, written to the runtime DatabaseType and marked activated or pending;
 * connectionPool goes to the nested observer; any other key is marked pending as not dynamic.
 * After the loop, the "_this_" entry and the runtime object settle the parent change record.
 */
package jeus.server.config;

import java.util.HashMap;
import java.util.Map;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolNotCreatedException;
import jeus.descriptor.bind.DatabaseResourceJaxbHelper;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.jdbc.management.JDBCResourceInternal;
import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.JDBCResourceService;
import jeus.util.message.JeusMessage_Configuration;
import jeus.util.server.config.ConfigurationChange;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.ActionOnResourceLeakType;
import jeus.xml.binding.jeusDD.AutoCommitType;
import jeus.xml.binding.jeusDD.DatabaseType;

public class DatabaseTypeModifyHandler extends AbstractJDBCModifyHandler {

    /**
     * Keys of the changes map; the same strings fill the queries array in the constructor.
     */
    public static final String USER = "user";
    public static final String PASSWORD = "password";

    public static final String AUTO_COMMIT = "autoCommit";
    public static final String STMT_QUERY_TIMEOUT = "stmtQueryTimeout";
    public static final String ACTION_ON_CONNECTION_LEAK = "actionOnConnectionLeak";
    public static final String CONNECTION_POOL = "connectionPool";

    public static final String DATA_SOURCE_ID = "dataSourceId";
    public static final String EXPORT_NAME = "exportName";
    public static final String DATA_SOURCE_CLASS_NAME = "dataSourceClassName";
    public static final String DATA_SOURCE_TYPE = "dataSourceType";
    public static final String VENDOR = "vendor";
    public static final String DESCRIPTION = "description";
    public static final String SERVER_NAME = "serverName";
    public static final String PORT_NUMBER = "portNumber";
    public static final String DATABASE_NAME = "databaseName";
    public static final String LOGIN_TIMEOUT = "loginTimeout";
    public static final String ISOLATION_LEVEL = "isolationLevel";
    public static final String POOL_DESTROY_TIMEOUT = "poolDestroyTimeout";
    public static final String PROPERTY = "property";
    public static final String SUPPORT_XA_EMULATION = "supportXaEmulation";

    /**
     * Used to patch a data source's registered pool info when its connection pool has not been
     * created yet.
     */
    private static JDBCResourceService jdbcResourceService = JDBCResourceService.getInstance();

    /**
     * Receives the old and new values of the connectionPool child, built for the same data source
     * id.
     */
    Observer connectionPoolTypeObserver;

    public DatabaseTypeModifyHandler(String dataSourceId) {
        super(dataSourceId);
        // Path of this data source's DatabaseType inside the configuration root; it is also the
        // argument of the log messages below.
        query = QueryFactory.getDatabase(dataSourceId);
        // Child keys registered for this handler; only five of them plus connectionPool have a
        // dynamic branch in applyChanges.
        queries = new String[]{
                AUTO_COMMIT, STMT_QUERY_TIMEOUT, ACTION_ON_CONNECTION_LEAK, CONNECTION_POOL,
                DATA_SOURCE_ID, EXPORT_NAME, DATA_SOURCE_CLASS_NAME, DATA_SOURCE_TYPE, VENDOR, DESCRIPTION,
                SERVER_NAME, PORT_NUMBER, DATABASE_NAME, USER, PASSWORD, LOGIN_TIMEOUT, ISOLATION_LEVEL,
                POOL_DESTROY_TIMEOUT, PROPERTY, SUPPORT_XA_EMULATION
        };
        connectionPoolTypeObserver = ObserverFactory.getObserver(new DatabaseConnectionPoolTypeModifyHandler(dataSourceId));
    }

    public void applyChanges(Observable observable, Map<String, Modify> changes) {
        // Runtime configuration object that each successful change is written into.
        DatabaseType databaseTypeRuntime = (DatabaseType) Utils.read(observable.getRootObject(), query);
        // Parent change record; each child record is composed under it, and it is settled after
        // the loop.
        ConfigurationChange databaseTypeConfigurationChange = composeConfigurationChange(null, observable.getChange());
        JDBCResourceInternal jdbcResourceInternal = JDBCResourceInternal.getInstance();

        // One map serves every key and is cleared at the top of each pass, so a property from an
        // earlier key never reaches updateCP for a later one.
        Map<String, Object> properties = new HashMap<String, Object>();

        for (String childQuery : changes.keySet()) {
            // "_this_" stands for the element itself and is handled once after the loop.
            if (childQuery.equals("_this_")) continue;

            properties.clear();

            /* If user and password are both changed, set the property
               "TryingToChangeUserPasswordSimultaneously" */
            if (changes.containsKey(USER) && childQuery.equals(PASSWORD)) {
                properties.put("TryingToChangeUserPasswordSimultaneously", 1);
            }
            Modify childModify = changes.get(childQuery);
            ConfigurationChange childConfigurationChange = composeConfigurationChange(childQuery, databaseTypeConfigurationChange);
            if (logger.isLoggable(JeusMessage_Configuration._401_LEVEL)) {
                logger.log(JeusMessage_Configuration._401_LEVEL, JeusMessage_Configuration._401, this.getClass().getSimpleName(), childModify);
            }
            // A Delete becomes an empty string. Three outcomes follow: updateCP succeeds and the
            // runtime value is set and activated; the pool does not exist yet, so the change is
            // still activated and the value is stored for the data source; any other pool failure
            // marks the change pending and leaves the runtime value as it was.
            if (childQuery.equals(USER)) {
                Object runtimeValue = childModify instanceof Delete ? "" : childModify.getNewValue();
                properties.put("User", runtimeValue.toString());

                try {
                    // The pool is updated before the runtime object, so a failure here leaves the
                    // runtime DatabaseType unchanged.
                    jdbcResourceInternal.updateCP(dataSourceId, properties);
                    databaseTypeRuntime.setUser((String) runtimeValue);
                    activated(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                } catch (ConnectionPoolNotCreatedException e) {
                    databaseTypeRuntime.setUser((String) runtimeValue);
                    activated(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }

                    // With no live pool, the value is recorded under the same property name that
                    // updateCP would have received.
                    JDBCModifyHandlerHelper.setProperty(this.dataSourceId, "User", runtimeValue);

                    try {
                        // Rebuilds pool info from the updated DatabaseType and copies its
                        // properties onto the info registered for this data source, so that info
                        // carries the new value; a DBDataSourceException here is only printed and
                        // the change stays activated.
                        JDBCConnectionPoolInfo jdbcConnectionPoolInfo = DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(databaseTypeRuntime);
                        JDBCConnectionPoolInfo needToUpdatePropertiesPoolInfo = jdbcResourceService.getJDBCConnectionPoolInfo(this.dataSourceId);
                        needToUpdatePropertiesPoolInfo.setProperties(jdbcConnectionPoolInfo.getProperties());
                    } catch (DBDataSourceException e1) {
                        e1.printStackTrace();
                    }
                } catch (ConnectionPoolException e) {
                    // Only this key is marked pending; the loop continues with the next key.
                    pending(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
                        logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, e);
                    }
                }
                // Each handled key ends with continue so it never reaches the not-dynamic fallback
                // at the bottom of the loop.
                continue;
            }
            if (childQuery.equals(PASSWORD)) {
                // Same three outcomes as the user branch; a Delete also becomes an empty string.
                Object runtimeValue = childModify instanceof Delete ? "" : childModify.getNewValue();
                properties.put("Password", runtimeValue.toString());

                try {
                    jdbcResourceInternal.updateCP(dataSourceId, properties);
                    databaseTypeRuntime.setPassword((String) runtimeValue);
                    activated(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                } catch (ConnectionPoolNotCreatedException e) {
                    databaseTypeRuntime.setPassword((String) runtimeValue);
                    activated(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                    // Stored under Password, the same name the properties map uses for updateCP.
                    JDBCModifyHandlerHelper.setProperty(this.dataSourceId, "Password", runtimeValue);

                    try {
                        JDBCConnectionPoolInfo jdbcConnectionPoolInfo = DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(databaseTypeRuntime);
                        JDBCConnectionPoolInfo needToUpdatePropertiesPoolInfo = jdbcResourceService.getJDBCConnectionPoolInfo(this.dataSourceId);
                        needToUpdatePropertiesPoolInfo.setProperties(jdbcConnectionPoolInfo.getProperties());
                    } catch (DBDataSourceException e1) {
                        e1.printStackTrace();
                    }
                } catch (ConnectionPoolException e) {
                    pending(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
                        logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, e);
                    }
                }
                continue;
            }
            if (childQuery.equals(AUTO_COMMIT)) {
                // A Delete restores the schema default of autoCommit instead of clearing it; the
                // pool receives the value's string form while the runtime setter takes the
                // AutoCommitType itself.
                Object runtimeValue = childModify instanceof Delete ? XMLUtils.getDefaultValue(databaseTypeRuntime.getClass(), AUTO_COMMIT, AutoCommitType.class) : childModify.getNewValue();
                properties.put("AutoCommit", runtimeValue.toString());

                try {
                    jdbcResourceInternal.updateCP(dataSourceId, properties);
                    databaseTypeRuntime.setAutoCommit((AutoCommitType) runtimeValue);
                    activated(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                } catch (ConnectionPoolNotCreatedException e) {
                    databaseTypeRuntime.setAutoCommit((AutoCommitType) runtimeValue);
                    activated(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                    // The AutoCommitType object is stored here, not its string form.
                    JDBCModifyHandlerHelper.setProperty(this.dataSourceId, "AutoCommit", runtimeValue);

                    try {
                        JDBCConnectionPoolInfo jdbcConnectionPoolInfo = DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(databaseTypeRuntime);
                        JDBCConnectionPoolInfo needToUpdatePropertiesPoolInfo = jdbcResourceService.getJDBCConnectionPoolInfo(this.dataSourceId);
                        needToUpdatePropertiesPoolInfo.setProperties(jdbcConnectionPoolInfo.getProperties());
                    } catch (DBDataSourceException e1) {
                        e1.printStackTrace();
                    }
                } catch (ConnectionPoolException e) {
                    pending(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
                        logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, e);
                    }
                }
                continue;
            }
            if (childQuery.equals(STMT_QUERY_TIMEOUT)) {
                // A Delete falls back to the schema default read as a Long, and both setters cast
                // to Long, so a new value is expected as a Long too.
                Object runtimeValue = childModify instanceof Delete ? XMLUtils.getDefaultValue(databaseTypeRuntime.getClass(), STMT_QUERY_TIMEOUT, Long.class) : childModify.getNewValue();

                properties.put("StatementQueryTimeout", runtimeValue.toString());

                try {
                    jdbcResourceInternal.updateCP(dataSourceId, properties);
                    databaseTypeRuntime.setStmtQueryTimeout((Long) runtimeValue);
                    activated(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                } catch (ConnectionPoolNotCreatedException e) {
                    databaseTypeRuntime.setStmtQueryTimeout((Long) runtimeValue);
                    activated(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                    // The Long value is stored under StatementQueryTimeout, matching the
                    // properties key.
                    JDBCModifyHandlerHelper.setProperty(this.dataSourceId, "StatementQueryTimeout", runtimeValue);

                    try {
                        JDBCConnectionPoolInfo jdbcConnectionPoolInfo = DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(databaseTypeRuntime);
                        JDBCConnectionPoolInfo needToUpdatePropertiesPoolInfo = jdbcResourceService.getJDBCConnectionPoolInfo(this.dataSourceId);
                        needToUpdatePropertiesPoolInfo.setProperties(jdbcConnectionPoolInfo.getProperties());
                    } catch (DBDataSourceException e1) {
                        e1.printStackTrace();
                    }
                } catch (ConnectionPoolException e) {
                    pending(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
                        logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, e);
                    }
                }
                continue;
            }
            if (childQuery.equals(ACTION_ON_CONNECTION_LEAK)) {
                // Unlike the other branches, a Delete yields null: the pool receives an empty
                // string and the runtime setter receives null, clearing the setting.
                Object runtimeValue = childModify instanceof Delete ? null : childModify.getNewValue();
                if (runtimeValue == null) {
                    properties.put("ActionOnConnectionLeak", "");
                } else {
                    // A non-null value is sent as the string from the enum's value method rather
                    // than its Java name.
                    properties.put("ActionOnConnectionLeak", ((ActionOnResourceLeakType) runtimeValue).value());
                }

                try {
                    jdbcResourceInternal.updateCP(dataSourceId, properties);
                    databaseTypeRuntime.setActionOnConnectionLeak((ActionOnResourceLeakType) runtimeValue);
                    activated(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                } catch (ConnectionPoolNotCreatedException e) {
                    databaseTypeRuntime.setActionOnConnectionLeak((ActionOnResourceLeakType) runtimeValue);
                    activated(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._413_LEVEL)) {
                        logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
                    }
                    // The enum object itself, or null after a Delete, is stored here.
                    JDBCModifyHandlerHelper.setProperty(this.dataSourceId, "ActionOnConnectionLeak", runtimeValue);

                    try {
                        JDBCConnectionPoolInfo jdbcConnectionPoolInfo = DatabaseResourceJaxbHelper.getJDBCConnectionPoolInfo(databaseTypeRuntime);
                        JDBCConnectionPoolInfo needToUpdatePropertiesPoolInfo = jdbcResourceService.getJDBCConnectionPoolInfo(this.dataSourceId);
                        needToUpdatePropertiesPoolInfo.setProperties(jdbcConnectionPoolInfo.getProperties());
                    } catch (DBDataSourceException e1) {
                        e1.printStackTrace();
                    }
                } catch (ConnectionPoolException e) {
                    pending(childConfigurationChange, childModify);
                    if (logger.isLoggable(JeusMessage_Configuration._414_LEVEL)) {
                        logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, e);
                    }
                }
                continue;
            }
            if (childQuery.equals(CONNECTION_POOL)) {
                // The nested observer handles the connection pool settings itself; no activated or
                // pending record is written here for this key.
                connectionPoolTypeObserver.update(observable, childModify.getOldValue(), childModify.getNewValue());
                continue;
            }
            // Every other key, including those in queries such as portNumber or
            // dataSourceClassName, is recorded as pending without touching the pool or the runtime
            // object.
            pending(childConfigurationChange, childModify);
            if (logger.isLoggable(JeusMessage_Configuration._400_LEVEL))
                logger.log(JeusMessage_Configuration._400_LEVEL, JeusMessage_Configuration._400, query, "This is not a dynamic configuration.");
        }

        // Runs after every child, with the "_this_" change or null when the map has none, and the
        // runtime object as updated by the loop.
        determineConfigurationChangeValues(databaseTypeConfigurationChange, changes.get("_this_"), databaseTypeRuntime);
    }
}
