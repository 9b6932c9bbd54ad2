/*
 * A DataSource handed to applications that routes each getConnection by the target's type. Cluster
 * data sources go to ClusterDataSourceManager, and all others go to the pool registered under the
 * data source id. It holds no connections itself.
 */
package jeus.jdbc.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import jeus.jdbc.connectionpool.ClusterDataSourceManager;
import jeus.jdbc.connectionpool.ConnectionPoolManager;

/** What an application looks up for a pooled or cluster data source: connections come from the pools. */
public class JeusDataSource implements DataSource {
    private final DataSourceIdAndType target;
    private PrintWriter logWriter;
    private int loginTimeout;

    public JeusDataSource(DataSourceIdAndType target) {
        this.target = target;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(null, null);
    }

    /** A null user or password is the data source's own. */
    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        if (target.getType() == DBDataSourceType.CLUSTER_DATA_SOURCE) {
            return ClusterDataSourceManager.getConnection(target.getDataSourceId(), user, password);
        }
        // Every type other than cluster, plain and XA data sources included, is served by the pool
        // with the same id.
        return ConnectionPoolManager.getConnectionPool(target.getDataSourceId()).getConnection(user, password, true);
    }

    public PrintWriter getLogWriter() { return logWriter; }
    public void setLogWriter(PrintWriter out) { logWriter = out; }
    public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
    public int getLoginTimeout() { return loginTimeout; }
    /**
     * Uses the same jeus.jdbc logger name as DatabaseResourceBinder.
     */
    public Logger getParentLogger() { return Logger.getLogger("jeus.jdbc"); }
    public <T> T unwrap(Class<T> type) throws SQLException {
        // Only this object itself can be unwrapped; asking for a type it does not implement throws
        // SQLException instead of reaching the pool or the driver.
        if (!type.isInstance(this)) throw new SQLException("not a wrapper for " + type.getName());
        return type.cast(this);
    }
    /**
     * Matches unwrap: true exactly when unwrap would succeed.
     */
    public boolean isWrapperFor(Class<?> type) { return type.isInstance(this); }
}
