/*
 * Turns the changed child properties of one data source's connection-pool element into a single
 * map of pool keys and string values, and pushes that map to the live pool in one update call. The
 * constructor fills the inherited query and queries fields, so ObserverFactory compares exactly
 * the children listed in KEYS. applyChanges receives those differences by child name, plus
 * "_this_" for the element itself, and records each child as activated or pending. When the pool
 * has not been created yet, the values are stored in JDBCModifyHandlerHelper instead. The pool
 * element's own change record is settled last.
 */
package jeus.server.config;

import java.util.HashMap;
import java.util.Map;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolNotCreatedException;
import jeus.jdbc.management.JDBCResourceInternal;
import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;
import jeus.server.config.util.QueryFactory;
import jeus.util.message.JeusMessage_Configuration;
import jeus.util.server.config.ConfigurationChange;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.ConnectionPoolType;
import jeus.xml.binding.jeusDD.DestroyPolicyOnCheckQueryType;

/** Applies the changes of a data source's connection-pool settings to its live pool, all in one update. */
public class DatabaseConnectionPoolTypeModifyHandler extends AbstractJDBCModifyHandler {
    /** Each child property of connection-pool and its key in ConnectionPoolImpl.update. */
    private static final String[][] KEYS = {
            {"min", "MinPoolSize"}, {"max", "MaxPoolSize"}, {"step", "PoolSizeStep"}, {"period", "PoolPeriod"},
            {"enableWait", "EnableWait"}, {"waitTime", "WaitTime"}, {"maxUseCount", "MaxUseCount"},
            {"checkQuery", "CheckQuery"}, {"checkQueryTimeout", "CheckQueryTimeout"},
            {"nonValidationInterval", "NonValidationInterval"}, {"checkQueryPeriod", "CheckQueryPeriod"},
            {"checkQueryRetrialCount", "CheckQueryRetrialCount"}, {"destroyPolicyOnCheckQuery", "DestroyPolicyOnCheckQuery"},
            {"stmtCachingSize", "StatementCachingSize"}, {"stmtFetchSize", "StatementFetchSize"},
            {"connectionTrace", "EnableConnectionTrace"}, {"getConnectionTrace", "UseGetConnectionTrace"},
            {"autoCommitTrace", "UseSetAutoCommitTrace"}, {"useSqlTrace", "UseSqlTrace"},
            {"keepConnectionHandleOpen", "KeepConnectionHandleOpen"}, {"delegationDatasource", "DelegationDataSource"}};

    /**
     * Filled from KEYS in the constructor, and only children taken from that same table are looked
     * up, so each lookup finds a pool key.
     */
    private final Map<String, String> keys = new HashMap<>();

    public DatabaseConnectionPoolTypeModifyHandler(String dataSourceId) {
        super(dataSourceId);
        // The pool element's path under its database; for dataSourceId ds1 it starts with
        // dataSource/database[dataSourceId=ds1]/.
        query = QueryFactory.getDatabase(dataSourceId) + "/" + DatabaseTypeModifyHandler.CONNECTION_POOL;
        // queries holds the first column of KEYS in the same order, so ObserverFactory diffs only
        // these children of the pool element.
        queries = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            queries[i] = KEYS[i][0];
            keys.put(KEYS[i][0], KEYS[i][1]);
        }
    }

    @Override
    public void applyChanges(Observable observable, Map<String, Modify> changes) {
        // The pool element's record, composed under the observer's record; each child's record is
        // composed under this one.
        ConfigurationChange poolChange = composeConfigurationChange(DatabaseTypeModifyHandler.CONNECTION_POOL, observable.getChange());
        Map<String, Object> properties = new HashMap<>();
        Map<ConfigurationChange, Modify> children = new HashMap<>();
        for (Map.Entry<String, Modify> change : changes.entrySet()) {
            String child = change.getKey();
            // "_this_" is the element itself, not a pool property; it is used only when poolChange
            // is settled at the end.
            if (child.equals("_this_")) continue;
            Modify modify = change.getValue();
            // A Delete carries no new value, so the schema default of that child, read as a
            // String, is sent instead.
            Object value = modify instanceof Delete ? XMLUtils.getDefaultValue(ConnectionPoolType.class, child, String.class) : modify.getNewValue();
            // Null becomes the empty string and the destroy-policy enum is sent by its XML value;
            // every other value is sent by its toString.
            properties.put(keys.get(child), value == null ? ""
                    : value instanceof DestroyPolicyOnCheckQueryType ? ((DestroyPolicyOnCheckQueryType) value).value() : value.toString());
            children.put(composeConfigurationChange(child, poolChange), modify);
        }
        try {
            // All properties go to the pool in one updateCP call, so the children are all
            // activated together or, on a ConnectionPoolException, all left pending.
            JDBCResourceInternal.getInstance().updateCP(dataSourceId, properties);
            children.forEach(this::activated);
        } catch (ConnectionPoolNotCreatedException e) {
            // With no pool yet, each value is stored for this data source and the children still
            // count as activated.
            properties.forEach((key, value) -> JDBCModifyHandlerHelper.setProperty(dataSourceId, key, value));
            children.forEach(this::activated);
        } catch (ConnectionPoolException e) {
            // On any other pool failure every child stays pending, and the error is logged with
            // the pool's query.
            children.forEach(this::pending);
            logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, query, e);
        }
        // Settles the pool record from "_this_" and its child records; _413 is logged only when
        // that leaves it ACTIVATED.
        determineConfigurationChangeValues(poolChange, changes.get("_this_"), null);
        if (poolChange.getState() == ConfigurationChange.State.ACTIVATED) {
            logger.log(JeusMessage_Configuration._413_LEVEL, JeusMessage_Configuration._413, query);
        }
    }
}
