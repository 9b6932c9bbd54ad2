/*
 * Sets up and runs this server's SCF group membership as a lifecycle service. initializeSCF builds
 * an SCFConfig from the domain descriptor, the cloud provider's host and node maps and the
 * server's listen address, then creates the static SCFBase and a domain context. startService
 * starts that base and stopService stops and clears it. All state is static and shared by every
 * helper, so initializeSCF must run before calls that use scf without a null check, such as
 * getClusterSCFContext with a name, changeSubGroup and removeMember. The nested provider holds the
 * peer SocketIDs handed to the MESH transport; it is seeded from cloud hosts, grown by addMember
 * and pruned by removeMember.
 */
package jeus.server.service.internal;

import com.tmax.jeus.spi.cloud.CloudServiceProvider;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.net.SocketID;
import jeus.net.impl.NodeInfo;
import jeus.scf.MemberInfo;
import jeus.scf.MemberType;
import jeus.scf.SCFBase;
import jeus.scf.SCFConfig;
import jeus.scf.SCFContext;
import jeus.scf.SCFProperties;
import jeus.scf.net.TransportType;
import jeus.scf.net.virtual.mesh.SocketIDProvider;
import jeus.server.CloudSupportProviderLoader;
import jeus.server.Server;
import jeus.server.service.JeusLifeCycleService;
import jeus.util.HostInfo;
import jeus.util.JeusException;
import jeus.util.logging.JeusLogger;
import jeus.util.net.IPAddressFormat;
import jeus.util.net.NetworkConstants;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.ScfTransportType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SystemClusteringFrameworkType;

import static jeus.util.message.JeusMessage_Server1.*;

public class JEUSGroupManagementService implements JeusLifeCycleService {

    private static final JeusLogger logger = JeusLogger.getLogger("jeus.clustering");

    /**
     * Eager singleton returned by getInstance; since every other field is static, any instance
     * would share the same state.
     */
    private static final JEUSGroupManagementService instance = new JEUSGroupManagementService();

    /**
     * Holds the cluster name, or the replicate group when the server has no cluster; it names the
     * SCF subgroup and the default cluster context, and changeSubGroup replaces it.
     */
    private static String clusterName;

    /**
     * Public, mutable static that the MESH transport config receives by reference, so it is the
     * same set that addMember and removeMember change.
     */
    public static SocketIDProviderImpl provider = new SocketIDProviderImpl();

    public static final long UNKNOWN_PID = -1;

    /**
     * Stays null until initializeSCF runs and is set back to null by a successful stopService;
     * domainContext is not cleared with it.
     */
    private static SCFBase scf;
    private static SCFContext domainContext;

    @Override
    public String getServiceName() {
        return getClass().getSimpleName();
    }

    public static JEUSGroupManagementService getInstance() {
        return instance;
    }

    /**
     * Returns alive servers obtained from SCF.
     * Assume that node names are same with server ones
     */
    public static List<String> getAliveServers() {
        // Alive names are copied only while scf exists and is running; otherwise an empty list is
        // used, and both cases are wrapped unmodifiable.
        List<String> result = (scf != null && scf.isRunning()) ?
                new ArrayList<>(domainContext.getCurrentAliveMemberNames()) : Collections.<String>emptyList();
        return Collections.unmodifiableList(result);
    }

    public static void initializeSCF(JEUSDomainDescriptor domainDesc, boolean isAdmin) {
        // Repeat calls do nothing while scf is set; after stopService clears it, a new call builds
        // a fresh base.
        if (scf != null) return;

        CloudServiceProvider cloudServiceProvider = CloudSupportProviderLoader.getProvider();
        boolean isCloudMode = JeusEnvironment.currentServerContext().isCloudMode();
        JEUSDomainDescriptor descriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
        // In cloud mode a new random UUID becomes the domain subgroup and context name, so it
        // differs on each initialization.
        String domainName = isCloudMode ? UUID.randomUUID().toString() : descriptor.getDomainName();
        ClusterType clusterType = descriptor.getClusterTypeOf(JeusEnvironment.getCurrentServerName());
        String replicateGroupName = JEUSConfigurationRoot.getInstance().getServerDescriptor().getJNDIServerDescriptor().getReplicateGroup();

        if (clusterType != null) {
            clusterName = clusterType.getName();
        } else {
            // The replicate group is the fallback subgroup only when the server belongs to no
            // cluster.
            clusterName = replicateGroupName;
        }

        // Each cloud host entry is resolved into a SocketID and added to the provider before the
        // config exists, which seeds the MESH peer set.
        Map<String, HostInfo> hostInfoMap = cloudServiceProvider.getWasServerInfos();
        for (Map.Entry<String, HostInfo> entry : hostInfoMap.entrySet()) {
            SocketID socketID = createSocketID(entry.getValue().getHostname(), entry.getValue().getPort());
            provider.add(socketID);
        }

        Map<String, String> infos = cloudServiceProvider.getWasNodeInfos();

        SystemClusteringFrameworkType scfType = domainDesc.getDomainType().getSystemClusteringFramework();

        SCFConfig config = new SCFConfig();
        // The group id property wins when set; otherwise the domain id is used as a decimal
        // string, for example id 3 gives "3".
        String groupName = SCFProperties.GROUP_ID_FOR_SCF;
        if (groupName == null) {
            groupName = Integer.toString(domainDesc.getDomainId());
        }
        config.setGroupName(groupName);
        config.setInstanceName(JeusEnvironment.getCurrentServerName());

        if (clusterName != null) {
            // With a cluster, the subgroups are the cluster name first and then the domain name;
            // without one, only the domain name.
            config.setSubGroupNames(new String[]{clusterName, domainName});
        } else {
            config.setSubGroupNames(new String[]{domainName});
        }

        // Looks up the physical information in the cloud node map by server name, falling back to
        // the local host address when the map or the entry is absent.
        String physicalInformation = (infos != null) ? infos.get(JeusEnvironment.getCurrentServerName()) : null;
        if (physicalInformation == null) physicalInformation = NetworkConstants.LOCAL_HOSTADDRESS;
        config.setPhysicalInformation(physicalInformation);

        // Only the admin server is marked SPR; other servers keep the config's default member
        // type.
        if (isAdmin) {
            config.setMemberType(MemberType.SPR);
        }

        // Without an SCF element in the descriptor, the transport and pool settings keep SCFConfig
        // defaults.
        if(scfType != null) {
            if(scfType.getTransport().equals(ScfTransportType.HYBRID)) {
                config.setMulticastAddr(scfType.getTransportAddress());
                config.setMulticastPort(scfType.getTransportPort());
                config.setTransportType(TransportType.HYBRID.name());
            } else if(scfType.getTransport().equals(ScfTransportType.TREE)) {
                // In TREE mode only non-admin servers get the configured address and port as their
                // master node; the admin gets no master entry.
                if (!isAdmin) {
                    SocketID master = new NodeInfo(scfType.getTransportAddress(), scfType.getTransportPort(), "SCF", false);
                    config.setTransportSpecificConfig(master);
                }
                config.setTransportType(TransportType.TREE.name());
            } else if(scfType.getTransport().equals(ScfTransportType.DUMMY)) {
                config.setTransportType(TransportType.DUMMY.name());
            } else if(scfType.getTransport().equals(ScfTransportType.MESH)) {
                config.setTransportSpecificConfig(provider);
                config.setTransportType(TransportType.MESH.name());
            }
            // Each tuning value is applied only when the descriptor sets it explicitly.
            if(scfType.isSetMaxThreadPoolSize()) {
                config.setThreadPoolMax(scfType.getMaxThreadPoolSize());
            }
            if(scfType.isSetMinThreadPoolSize()) {
                config.setThreadPoolMin(scfType.getMinThreadPoolSize());
            }
            if(scfType.isSetFailureDetectionTimeout()) {
                config.setDetectionTimeout(scfType.getFailureDetectionTimeout());
            }
            if(scfType.isSetLeaderDiscoveryTimeout()) {
                config.setDiscoveryTimeout(scfType.getLeaderDiscoveryTimeout());
            }
        }

        java.net.InetAddress address = Server.getInstance().getBaseUnifiedTransportServer().getAddress().getAddress();
        // A wildcard bind address is replaced by the local host address so that SCF gets a
        // concrete interface address.
        if (address.isAnyLocalAddress()) {
            config.setInterfaceAddress(NetworkConstants.LOCAL_HOSTADDRESS);
        } else {
            config.setInterfaceAddress(address.getHostAddress());
        }
        config.setTcpPort(JeusEnvironment.currentServerContext().getListenPort());

        // The base is created here but not started; startService starts it later.
        scf = new SCFBase(config);
        domainContext = scf.createContext(domainName);
    }

    /**
     * The SCFBase itself serves as the multi-domain context; it is null before initialization and
     * after stop.
     */
    public static SCFContext getMultiDomainSCFContext() {
        return scf;
    }

    public static SCFContext getDomainSCFContext() {
        return domainContext;
    }

    /**
     * Note that it can be null
     */
    public static SCFContext getClusterSCFContext() {
        return getClusterSCFContext(clusterName);
    }

    /**
     * Can return null
     */
    public static SCFContext getClusterSCFContext(String clusterName) {
        // Creates a new context on every call with a non-null name, which requires scf to be
        // initialized.
        if (clusterName != null)
            return scf.createContext(clusterName);
        else
            return null;
    }

    @Override
    public void startService() throws JeusException {
        // When initializeSCF never ran, start only logs and returns without an error.
        if (scf == null) {
            if (logger.isLoggable(_601_LEVEL)) {
                logger.log(_601_LEVEL, _601);
            }
            return;
        }
        try {
            scf.start();
        } catch (Exception e) {
            throw new JeusException(e);
        }
    }

    @Override
    public void stopService() throws JeusException {
        // scf is cleared only when stop succeeds; if stop throws, scf stays set and the error is
        // wrapped in a JeusException.
        if(scf != null) {
            try {
                scf.stop();
                scf = null;
            } catch (Exception e) {
                throw new JeusException(e);
            }
        }
    }

    @Override
    public boolean isStartOnBoot() {
        return true;
    }

    @Override
    public void setStartOnBoot(boolean start) {
        // nothing to do
    }

    /**
     * Returns the process ID of the specified member
     *
     * @return the process ID of the specified member, return value may be -1, if it cannot be found.
     */
    public static long getMemberPid(String memberName) {
        // Returns -1 when SCF is not set up or the member is unknown to it.
        if (scf == null) {
            return UNKNOWN_PID;
        }
        MemberInfo memberInfo = scf.getCurrentMemberInfo(memberName);
        if (memberInfo == null) {
            return UNKNOWN_PID;
        }
        return memberInfo.getProcessID();
    }

    /**
     * A non-null name adds that subgroup, and null removes the current cluster subgroup; either
     * way the argument becomes the new clusterName.
     */
    public static void changeSubGroup(String subGroupName) {
        if (subGroupName != null) {
            scf.addSubGroup(subGroupName);
        } else {
            scf.removeSubGroup(clusterName);
        }

        clusterName = subGroupName;
    }

    /**
     * Register socket id of the name specified.
     */
    public static void addMember(String name, ServerType serverType) {
        if (provider == null) return;
        List<ListenerType> listenerTypes = serverType.getListeners().getListener();
        for (ListenerType listenerType : listenerTypes) {
            // Only the listener named as the base listener is registered, and the first match ends
            // the loop; with no match nothing is added or logged.
            if (listenerType.getName().equals(serverType.getListeners().getBase())) {
                SocketID socketId = createSocketID(listenerType.getListenAddress(),
                        listenerType.getListenPort());
                provider.add(socketId);

                if (logger.isLoggable(_602_LEVEL)) {
                    logger.log(_602_LEVEL, _602, name, socketId);
                }
                return;
            }
        }
    }

    /**
     * Unregister socket id of the name specified.
     */
    public static void removeMember(String name) {
        if (provider == null) return;

        // Removes the address SCF currently reports for the member; an unknown member removes
        // nothing but is still logged.
        MemberInfo info = scf.getCurrentMemberInfo(name);
        if (info != null) {
            provider.remove(info.getAddress());
        }

        if (logger.isLoggable(_603_LEVEL)) {
            logger.log(_603_LEVEL, _603, name);
        }
    }

    /**
     * Host names are resolved to an IP literal, and the name is kept if lookup fails. A null
     * address becomes the wildcard address, and port 0 becomes the server's listen port, so
     * ("host", 0) yields the resolved IP with the server port.
     */
    private static SocketID createSocketID(String address, int port) {
        if (address != null &&
                !IPAddressFormat.isIPv4LiteralAddress(address) && !IPAddressFormat.isIPv6LiteralAddress(address)) {
            try {
                address = InetAddress.getByName(address).getHostAddress();
            } catch (UnknownHostException e) {
                // keep the unresolved host name
            }
        }

        if (address == null) {
            address = new InetSocketAddress(1).getAddress().getHostAddress();
        }

        return new NodeInfo(address,
                (port != 0) ? port : Server.getInstance().getListenPort(), "SCF", false);
    }

    public static class SocketIDProviderImpl implements SocketIDProvider {

        /**
         * A copy-on-write set lets readers iterate a snapshot while members are added or removed
         * concurrently; equal SocketIDs are stored once.
         */
        private final Set<SocketID> currentMembers = new CopyOnWriteArraySet<SocketID>();

        SocketIDProviderImpl() {
        }

        @Override
        public void add(SocketID toAdd) {
            // Null ids are ignored so that the set never holds null.
            if (toAdd != null) {
                currentMembers.add(toAdd);
            }
        }

        @Override
        public void remove(SocketID toRemove) {
            currentMembers.remove(toRemove);
        }

        @Override
        public Set<SocketID> getCurrentInfos() {
            // Returns the live set rather than a copy, so callers see later changes.
            return currentMembers;
        }

    }
}
