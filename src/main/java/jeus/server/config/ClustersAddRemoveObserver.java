/*
 * Compares the cluster lists before and after a domain change by name. For each cluster that is
 * gone and had this server as a member, it unbinds the cluster's data sources that the server does
 * not list itself. The JDBC resource service is told of every removed and every added cluster. The
 * change starts ACTIVATED, and apply may turn it pending.
 */
package jeus.server.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.service.JDBCResourceService;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.ClusterType;

/**
 * Clusters added to or removed from the domain: an added cluster's data sources are bound when this
 * server is its member and the cluster is followed from then on; a removed cluster's are unbound.
 */
public class ClustersAddRemoveObserver extends DataSourceInServerAddRemoveObserver {

    public ClustersAddRemoveObserver() {
        super("clusters/cluster");
    }

    @Override
    public void update(Observable observable, Object oldValue, Object newValue) {
        Map<String, ClusterType> before = byName(oldValue);
        Map<String, ClusterType> after = byName(newValue);
        // Covers changes with no removed member cluster, where apply never runs.
        observable.getChange().setState(ConfigurationChange.State.ACTIVATED);
        for (ClusterType cluster : before.values()) {
            if (!after.containsKey(cluster.getName())) {
                if (isMember(cluster)) {
                    List<String> ids = ids(cluster.getDataSources());
                    // Example: the cluster lists ds1 and ds2 while the server itself lists ds2;
                    // only ds1 is unbound, since ds2 stays the server's own.
                    ids.removeAll(ids(JEUSConfigurationRoot.getInstance().getServerType().getDataSources()));
                    // An empty after list makes apply only unbind.
                    apply(observable.getChange(), ids, List.of());
                }
                JDBCResourceService.getInstance().processDataSourcesOnRemoveCluster(cluster.getName());
            }
        }
        for (String name : after.keySet()) {
            if (!before.containsKey(name)) {
                JDBCResourceService.getInstance().processDataSourcesOnAddCluster(name);
            }
        }
    }

    /**
     * A null list gives an empty map; a later cluster with a repeated name replaces the earlier
     * one.
     */
    private static Map<String, ClusterType> byName(Object clusters) {
        Map<String, ClusterType> byName = new LinkedHashMap<>();
        if (clusters != null) {
            for (Object cluster : (List<?>) clusters) {
                byName.put(((ClusterType) cluster).getName(), (ClusterType) cluster);
            }
        }
        return byName;
    }
}
