package jeus.server.config;

import java.util.List;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.service.JDBCResourceService;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.ClusterType;

/**
 * Follows one cluster for this server: joining it binds the cluster's data sources, leaving it (or
 * the cluster's removal) unbinds them, and while a member, data sources added to or removed from
 * the cluster's list are bound or unbound. Data sources the server lists itself are its own.
 */
public class DataSourceInClusterAddRemoveObserver extends DataSourceInServerAddRemoveObserver {
    private final String clusterName;

    public DataSourceInClusterAddRemoveObserver(String clusterName) {
        super("clusters/cluster[name=" + clusterName + "]");
        this.clusterName = clusterName;
    }

    @Override
    public void update(Observable observable, Object oldValue, Object newValue) {
        boolean wasMember = isMember((ClusterType) oldValue);
        boolean isMember = isMember((ClusterType) newValue);
        List<String> own = ids(JEUSConfigurationRoot.getInstance().getServerType().getDataSources());
        List<String> before = ids(wasMember ? ((ClusterType) oldValue).getDataSources() : null);
        List<String> after = ids(isMember ? ((ClusterType) newValue).getDataSources() : null);
        before.removeAll(own);
        if (isMember && !wasMember) {
            JDBCResourceService.getInstance().processDataSourcesOnAddServerToCluster(clusterName);
            observable.getChange().setState(ConfigurationChange.State.ACTIVATED);
        } else {
            after.removeAll(own);
            apply(observable.getChange(), before, after);
        }
    }
}
