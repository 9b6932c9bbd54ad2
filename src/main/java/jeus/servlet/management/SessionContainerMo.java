/*
 * Exposes a server's session container as an MBean. The constructor decides once, from the domain
 * descriptor, whether the container is distributed, and start and stop register and unregister it
 * under a name built from the server name. getContainerType, getstats and getDistributedServerInfo
 * all depend on whether that distributed info exists. The session counts are the sizes of two
 * maps.
 */
package jeus.servlet.management;

import static jeus.management.j2ee.servlet.SessionRouterStatsImpl.*;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.JMXUtility;
import jeus.management.j2ee.servlet.SessionContainerMoMBean;
import jeus.management.j2ee.servlet.SessionContainerStatsImpl;
import jeus.management.j2ee.servlet.SessionRouterStatsImpl;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.sessionmanager.distributed.DistributedSessionServerInfo;
import jeus.xml.binding.jeusDD.ClusterType;

/**
 * The session container of a web engine (jeus:j2eeType=SessionContainer): distributed when the
 * server's cluster has a session cluster config (scope: the cluster; backups on the next server of
 * the cluster), standard otherwise. Its counts are what its stores hold.
 */
public class SessionContainerMo implements SessionContainerMoMBean {
    private final ObjectName objectName;
    private final DistributedSessionServerInfo distributedServerInfo;
    /**
     * These are concurrent maps, so the count getters read their sizes without locking.
     */
    private final Map<String, Object> sessions = new ConcurrentHashMap<>();
    private final Map<String, Object> backupSessions = new ConcurrentHashMap<>();
    /**
     * This single holder is refilled on each getstats call, and getstats is synchronized so that
     * concurrent calls do not update it at once.
     */
    private final StatsHolder stats = new StatsHolder();

    SessionContainerMo(String serverName) {
        objectName = JMXUtility.objectName("SessionContainer", serverName, serverName);
        ClusterType cluster = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getClusterTypeOf(serverName);
        if (cluster != null && cluster.getSessionClusterConfig() != null) {
            List<String> servers = cluster.getServers().getServerName();
            // The backup is the next server in list order, wrapping around, so for [a, b, c]
            // server a gets b and c gets a. In a cluster of one server the next server is itself,
            // so the backup becomes null. If serverName is missing from the list, indexOf returns
            // -1 and the first server is chosen.
            String backup = servers.get((servers.indexOf(serverName) + 1) % servers.size());
            distributedServerInfo = new DistributedSessionServerInfo(cluster.getName(), backup.equals(serverName) ? null : backup);
        } else {
            distributedServerInfo = null;
        }
    }

    /**
     * WebEngineMo calls start right after registering itself, and calls stop before unregistering
     * itself.
     */
    void start() {
        JMXUtility.register(this, SessionContainerMoMBean.class, objectName);
    }

    void stop() {
        JMXUtility.unregister(objectName);
    }

    @Override
    public int getContainerType() {
        // DISTRIBUTED is returned exactly when the constructor found a session cluster config.
        return distributedServerInfo == null ? STANDARD : DISTRIBUTED;
    }

    @Override
    public synchronized Stats getstats() {
        if (distributedServerInfo == null) {
            // A standard container reports an empty stats table.
            return new SessionContainerStatsImpl(new Hashtable<>());
        }
        // sessions are held in memory only: none is passivated
        return new SessionRouterStatsImpl(stats.setCount(PASSIVATED_SESSION_COUNT, "count", 0)
                .setCount(PASSIVATED_BACKUP_SESSION_COUNT, "count", 0).getStatisticImplMap());
    }

    @Override
    public DistributedSessionServerInfo getDistributedServerInfo() {
        return distributedServerInfo;
    }

    @Override
    public int getValidSessionCount() {
        return sessions.size();
    }

    @Override
    public int getValidBackupSessionCount() {
        return backupSessions.size();
    }

    @Override
    public ObjectName getObjectName() {
        return objectName;
    }
}
