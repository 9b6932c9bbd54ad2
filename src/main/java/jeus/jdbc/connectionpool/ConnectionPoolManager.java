package jeus.jdbc.connectionpool;

import static jeus.util.message.JeusMessage_JDBC.*;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.connector.pool.ConnectionPoolException;
import jeus.jdbc.info.JDBCConnectionPoolInfo;
import jeus.server.config.JDBCModifyHandlerHelper;
import jeus.server.service.JDBCResourceService;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;

/** The connection pools of this server by data source id, each created on first use. */
public class ConnectionPoolManager {
    private static final JeusLogger logger = JeusLogger.getLogger("jeus.jdbc");
    private static final Map<String, ConnectionPoolImpl> pools = new ConcurrentHashMap<>();
    private static volatile boolean jdbcServiceStarted;

    /** Until the service has started, looking up a pooled data source creates its pool. */
    public static void setIsJDBCServiceStarted(boolean started) {
        jdbcServiceStarted = started;
    }

    public static boolean isJDBCServiceStarted() {
        return jdbcServiceStarted;
    }

    /** The pool of a data source; it is created with the configuration that JDBCResourceService holds. */
    public static ConnectionPoolImpl getConnectionPool(String dataSourceId) throws SQLException {
        ConnectionPoolImpl pool = pools.get(dataSourceId);
        if (pool != null) {
            return pool;
        }
        synchronized (pools) {
            pool = pools.get(dataSourceId);
            if (pool != null) {
                return pool;
            }
            JDBCConnectionPoolInfo info = JDBCResourceService.getInstance().getJDBCConnectionPoolInfo(dataSourceId);
            if (info == null) {
                throw new SQLException(ErrorMsgManager.getLocalizedString(_445, dataSourceId));
            }
            pool = new ConnectionPoolImpl(info, null, null);
            try {
                pool.initialize();
                // settings changed while the pool did not exist yet
                Map<String, Object> changed = JDBCModifyHandlerHelper.removeProperties(dataSourceId);
                if (changed != null) {
                    pool.update(changed);
                }
            } catch (ConnectionPoolException e) {
                pool.destroy();
                throw new JeusSQLException(_4, dataSourceId, e);
            }
            pools.put(dataSourceId, pool);
        }
        logger.log(_102_LEVEL, _102, dataSourceId, pool.getPhysicalConnectionInfoArray().length);
        return pool;
    }

    /** The pool of a data source, or null when none is created. */
    public static ConnectionPoolImpl getExistingConnectionPool(String dataSourceId) {
        return pools.get(dataSourceId);
    }

    /** Closes the pool of a data source and all its connections, if it was created. */
    public static void destroyConnectionPool(String dataSourceId) {
        ConnectionPoolImpl pool = pools.remove(dataSourceId);
        if (pool != null) {
            pool.destroy();
            logger.log(_103_LEVEL, _103, dataSourceId);
        }
    }
}
