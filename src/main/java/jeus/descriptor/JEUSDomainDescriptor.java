package jeus.descriptor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.ClusterDsType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.ConnectionPoolType;
import jeus.xml.binding.jeusDD.DataSourceType;
import jeus.xml.binding.jeusDD.DatabaseType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ServerType;

/** Domain-wide queries over the loaded domain configuration. */
public class JEUSDomainDescriptor {
    private final DomainType domainType;

    public JEUSDomainDescriptor(DomainType domainType) {
        this.domainType = domainType;
    }

    public DomainType getDomainType() {
        return domainType;
    }

    public String getDomainName() {
        return domainType.getName();
    }

    /** The domain's numeric id; 0 when the configuration gives none. */
    public int getDomainId() {
        return domainType.isSetId() ? domainType.getId() : 0;
    }

    /** @return the cluster the server is in, or null */
    public ClusterType getClusterTypeOf(String serverName) {
        if (domainType.isSetClusters()) {
            for (ClusterType clusterType : domainType.getClusters().getCluster()) {
                if (clusterType.getServers().getServerName().contains(serverName)) {
                    return clusterType;
                }
            }
        }
        return null;
    }

    /** @return the name of the cluster the server is in, or null */
    public String getClusterNameOf(String serverName) {
        ClusterType clusterType = getClusterTypeOf(serverName);
        return clusterType == null ? null : clusterType.getName();
    }

    /** In production mode classes of deployed modules are never reloaded. */
    public boolean isProductionMode() {
        return Boolean.TRUE.equals(domainType.getProductionMode());
    }

    /** @return null when the domain has no such server */
    public ServerType getServerType(String serverName) {
        for (ServerType serverType : domainType.getServers().getServer()) {
            if (serverType.getName().equals(serverName)) {
                return serverType;
            }
        }
        return null;
    }

    public Collection<String> getAllServerNames() {
        List<String> names = new ArrayList<>();
        for (ServerType serverType : domainType.getServers().getServer()) {
            names.add(serverType.getName());
        }
        return names;
    }

    public List<String> getAllClusterNames() {
        List<String> names = new ArrayList<>();
        if (domainType.getClusters() != null) {
            for (ClusterType clusterType : domainType.getClusters().getCluster()) {
                names.add(clusterType.getName());
            }
        }
        return names;
    }

    /** @return null when the domain has no such cluster */
    public ClusterType getClusterType(String clusterName) {
        if (domainType.getClusters() != null) {
            for (ClusterType clusterType : domainType.getClusters().getCluster()) {
                if (clusterType.getName().equals(clusterName)) {
                    return clusterType;
                }
            }
        }
        return null;
    }

    /** The data-source section, or null. */
    public DataSourceType getDataSourceType() {
        return domainType.getDataSource();
    }

    /** @return null when no database data source has the id */
    public DatabaseType getDatabaseType(String dataSourceId) {
        if (domainType.getDataSource() != null) {
            for (DatabaseType databaseType : domainType.getDataSource().getDatabase()) {
                if (databaseType.getDataSourceId().equals(dataSourceId)) {
                    return databaseType;
                }
            }
        }
        return null;
    }

    /** @return null when no cluster data source has the id */
    public ClusterDsType getClusterDsType(String dataSourceId) {
        if (domainType.getDataSource() != null) {
            for (ClusterDsType clusterDsType : domainType.getDataSource().getClusterDs()) {
                if (clusterDsType.getDataSourceId().equals(dataSourceId)) {
                    return clusterDsType;
                }
            }
        }
        return null;
    }

    /** Sets the schema's defaults in the unset values of a database data source and its pool. */
    public void fillDatabaseTypeWithDefaultValues(DatabaseType databaseType) {
        if (databaseType.getConnectionPool() == null) {
            databaseType.setConnectionPool(new ConnectionPoolType());
        }
        fillWithDefaultValues(databaseType);
        fillWithDefaultValues(databaseType.getConnectionPool());
    }

    public void fillClusterDsTypeWithDefaultValues(ClusterDsType clusterDsType) {
        fillWithDefaultValues(clusterDsType);
    }

    private static void fillWithDefaultValues(Object binding) {
        try {
            for (Field field : binding.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.get(binding) == null) {
                    Object value = XMLUtils.getDefaultValue(binding.getClass(), field.getName(), field.getType());
                    if (value != null) {
                        field.set(binding, value);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
