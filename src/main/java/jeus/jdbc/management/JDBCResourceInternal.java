package jeus.jdbc.management;

import java.util.Map;

import jeus.connector.pool.ConnectionPoolException;
import jeus.connector.pool.ConnectionPoolNotCreatedException;
import jeus.jdbc.connectionpool.ConnectionPoolImpl;
import jeus.jdbc.connectionpool.ConnectionPoolManager;

/** Changes the live connection pools of this server. */
public class JDBCResourceInternal {
    private static final JDBCResourceInternal instance = new JDBCResourceInternal();

    public static JDBCResourceInternal getInstance() {
        return instance;
    }

    /** Applies settings (keys as ConnectionPoolImpl.update reads them) to a data source's pool. */
    public void updateCP(String dataSourceId, Map<String, Object> properties) throws ConnectionPoolException {
        ConnectionPoolImpl pool = ConnectionPoolManager.getExistingConnectionPool(dataSourceId);
        if (pool == null) {
            throw new ConnectionPoolNotCreatedException(dataSourceId);
        }
        pool.update(properties);
    }
}
