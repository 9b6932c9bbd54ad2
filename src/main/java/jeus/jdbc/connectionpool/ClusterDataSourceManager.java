/*
 * Looks up a cluster data source's configuration in JDBCResourceService and works on its
 * components' pools through ConnectionPoolManager, which creates a pool on first use.
 */
package jeus.jdbc.connectionpool;

import static jeus.util.message.JeusMessage_JDBC._445;

import java.sql.Connection;
import java.sql.SQLException;

import jeus.jdbc.info.ClusterDSInfo;
import jeus.server.service.JDBCResourceService;
import jeus.util.logging.message.ErrorMsgManager;

/** Connections of cluster data sources: from the first component data source that gives one. */
public class ClusterDataSourceManager {

    public static Connection getConnection(String dataSourceId, String user, String password) throws SQLException {
        ClusterDSInfo info = JDBCResourceService.getInstance().getClusterDsInfo(dataSourceId);
        if (info == null) {
            // An id without cluster configuration fails at once with the localized _445 message.
            throw new SQLException(ErrorMsgManager.getLocalizedString(_445, dataSourceId));
        }
        SQLException failure = null;
        // Components are tried in configured order; each failure replaces the remembered one, so
        // the last component's exception is thrown.
        for (String component : info.getComponentDataSources()) {
            try {
                return ConnectionPoolManager.getConnectionPool(component).getConnection(user, password, true);
            } catch (SQLException e) {
                failure = e;
            }
        }
        throw failure;
    }

    /** Closes the pools of a cluster data source's components. */
    public static void destroyClusteredConnectionPool(String dataSourceId) {
        ClusterDSInfo info = JDBCResourceService.getInstance().getClusterDsInfo(dataSourceId);
        if (info != null) {
            // An unknown id does nothing; components whose pool was never created are skipped by
            // destroyConnectionPool.
            info.getComponentDataSources().forEach(ConnectionPoolManager::destroyConnectionPool);
        }
    }
}
