package jeus.descriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jeus.xml.binding.jeusDD.ClusterType;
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
}
