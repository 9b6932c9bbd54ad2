/*
 * Watches a data source list, this server's by default or another that a subclass names, and
 * brings bindings in line with it through the JDBC resource service. apply compares two id lists,
 * unbinds the ids that disappeared using the current bind info, and binds the new ids as a plain
 * database or a cluster data source found in the runtime domain descriptor. The observable's
 * change is set ACTIVATED and drops to PENDING on any DBDataSourceException, which is logged, not
 * thrown. isMember and ids are helpers shared with the cluster observers.
 */
package jeus.server.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.jdbc.datasource.DBDataSourceException;
import jeus.jdbc.datasource.DBDataSourceType;
import jeus.jdbc.datasource.DataSourceIdAndType;
import jeus.jdbc.info.JDBCBindInfo;
import jeus.server.service.JDBCResourceService;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Configuration;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.ClusterDsType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.DataSourcesType;
import jeus.xml.binding.jeusDD.DatabaseType;

/** Binds the data sources added to this server's list and unbinds those removed from it. */
public class DataSourceInServerAddRemoveObserver implements Observer {
    private static final JeusLogger logger = JeusLogger.getLogger("jeus.jdbc");
    private final String query;

    public DataSourceInServerAddRemoveObserver() {
        // The query is fixed at construction, so it names the server current at that moment.
        this("servers/server[name=" + JeusEnvironment.getCurrentServerName() + "]/dataSources");
    }

    protected DataSourceInServerAddRemoveObserver(String query) {
        this.query = query;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public void update(Observable observable, Object oldValue, Object newValue) {
        // A null list yields no ids, so removing the whole list unbinds every old id.
        apply(observable.getChange(), ids((DataSourcesType) oldValue), ids((DataSourcesType) newValue));
    }

    static boolean isMember(ClusterType cluster) {
        // Membership is by server name in the cluster's list; a null cluster counts as not a
        // member.
        return cluster != null && cluster.getServers().getServerName().contains(JeusEnvironment.getCurrentServerName());
    }

    static List<String> ids(DataSourcesType dataSources) {
        // A fresh mutable copy, so callers can removeAll on it without touching the configuration.
        return dataSources == null ? new ArrayList<>() : new ArrayList<>(dataSources.getDataSource());
    }

    /** Unbinds the ids only in before and binds those only in after; the change is pending when one fails. */
    protected void apply(ConfigurationChange change, Collection<String> before, Collection<String> after) {
        // Starts ACTIVATED so only a failure below leaves the change pending.
        change.setState(ConfigurationChange.State.ACTIVATED);
        // Example: before ds1, ds2 and after ds2, ds3 unbinds ds1 and binds ds3, leaving ds2
        // untouched.
        for (String id : before) {
            if (!after.contains(id)) {
                try {
                    remove(id);
                } catch (DBDataSourceException e) {
                    // The failure is recorded and the loop goes on with the next id.
                    failed(change, e);
                }
            }
        }
        JEUSDomainDescriptor descriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
        for (String id : after) {
            if (!before.contains(id)) {
                try {
                    // Plain databases are tried before cluster data sources; an id that is neither
                    // is skipped without failing the change.
                    DatabaseType database = descriptor.getDatabaseType(id);
                    if (database != null) {
                        JDBCResourceService.getInstance().processDatabaseTypeOnAdd(database);
                    } else if (descriptor.getClusterDsType(id) != null) {
                        JDBCResourceService.getInstance().processClusterDsTypeOnAdd(descriptor.getClusterDsType(id));
                    }
                } catch (DBDataSourceException e) {
                    failed(change, e);
                }
            }
        }
    }

    private void failed(ConfigurationChange change, DBDataSourceException e) {
        // Nothing in apply sets the state back to ACTIVATED after this.
        change.setState(ConfigurationChange.State.PENDING);
        logger.log(JeusMessage_Configuration._414_LEVEL, JeusMessage_Configuration._414, change.getQuery(), e);
    }

    /** Unbinds the export name the data source is bound under (its element may be deleted already). */
    private static void remove(String id) throws DBDataSourceException {
        // Every bind info carrying this id is unbound, so an id bound under several export names
        // loses all of them, and an id with no bind info does nothing.
        for (JDBCBindInfo bindInfo : JDBCResourceService.getInstance().getAllJDBCBindInfo().values()) {
            DataSourceIdAndType target = bindInfo.getDSIdAndType();
            if (target.getDataSourceId().equals(id)) {
                // The type recorded at binding time picks the removal path, as the configuration
                // element may no longer exist.
                if (target.getType() == DBDataSourceType.CLUSTER_DATA_SOURCE) {
                    // Only the id and export name are set on the new element passed to the
                    // service.
                    ClusterDsType clusterDs = new ClusterDsType();
                    clusterDs.setDataSourceId(id);
                    clusterDs.setExportName(bindInfo.getExportName());
                    JDBCResourceService.getInstance().processClusterDsTypeOnRemove(clusterDs);
                } else {
                    DatabaseType database = new DatabaseType();
                    database.setDataSourceId(id);
                    database.setExportName(bindInfo.getExportName());
                    JDBCResourceService.getInstance().processDatabaseTypeOnRemove(database);
                }
            }
        }
    }
}
