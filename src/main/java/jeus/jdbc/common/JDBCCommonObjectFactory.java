package jeus.jdbc.common;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import jeus.jdbc.connectionpool.ConnectionPoolManager;
import jeus.jdbc.datasource.DBDataSourceType;
import jeus.jdbc.datasource.DataSourceIdAndType;
import jeus.jdbc.datasource.JeusDataSource;
import jeus.server.service.JDBCResourceService;

/**
 * Resolves a bound data source in the server: a plain DataSource is the vendor's object; a pooled
 * or cluster one is a JeusDataSource over the pools. Before the JDBC service has started, the
 * lookup creates the pool.
 */
public class JDBCCommonObjectFactory implements ObjectFactory {
    @Override
    public Object getObjectInstance(Object object, Name name, Context context, Hashtable<?, ?> environment) throws Exception {
        DataSourceIdAndType target = (DataSourceIdAndType) ((Reference) object).get(0).getContent();
        if (target.getType() == DBDataSourceType.DATA_SOURCE) {
            return JDBCResourceService.getInstance().getJDBCConnectionPoolInfo(target.getDataSourceId()).getDataSource();
        }
        if (target.getType() != DBDataSourceType.CLUSTER_DATA_SOURCE && !ConnectionPoolManager.isJDBCServiceStarted()) {
            ConnectionPoolManager.getConnectionPool(target.getDataSourceId());
        }
        return new JeusDataSource(target);
    }
}
