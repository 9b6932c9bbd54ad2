/*
 * Settings of one member, read by SCFBase when it is built. The defaults make a lone NORMAL member
 * on the DUMMY transport with no sub-groups, a thread pool of 2 to 64, a 10 s detection timeout, a
 * 3 s discovery timeout and a 100 ms view-sync delay. Nothing is checked when set; transportType
 * must name a TransportType constant or SCFBase's constructor throws.
 */
package jeus.scf;

import jeus.scf.net.TransportType;

/** The settings of one member; without a clustering element the member is alone (DUMMY). Times in ms. */
public class SCFConfig {
    private String groupName;
    private String instanceName;
    /**
     * An empty array, not null, because MemberInfo's constructor passes it to Arrays.asList.
     */
    private String[] subGroupNames = new String[0];
    private String physicalInformation;
    /**
     * SPR makes the member rank first in leader elections.
     */
    private MemberType memberType = MemberType.NORMAL;
    private String multicastAddr;
    private int multicastPort;
    /**
     * Kept as the constant's name; SCFBase turns it back with TransportType.valueOf.
     */
    private String transportType = TransportType.DUMMY.name();
    /**
     * Typed by transport: a SocketID for TREE, a SocketIDProvider for MESH.
     */
    private Object transportSpecificConfig;
    private int threadPoolMax = 64;
    private int threadPoolMin = 2;
    /**
     * How long, in ms, a peer may stay silent before it is counted as lost.
     */
    private long detectionTimeout = 10000;
    private long discoveryTimeout = 3000;
    /**
     * Has no setter, so it stays at 100 ms.
     */
    private long syncViewDelay = 100;
    private String interfaceAddress;
    /**
     * With the interface address it forms the member's own address in SCFBase.
     */
    private int tcpPort;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String[] getSubGroupNames() {
        return subGroupNames;
    }

    public void setSubGroupNames(String[] subGroupNames) {
        // The array is stored as given, so later changes to the caller's array show here until
        // MemberInfo copies it.
        this.subGroupNames = subGroupNames;
    }

    public String getPhysicalInformation() {
        return physicalInformation;
    }

    public void setPhysicalInformation(String physicalInformation) {
        this.physicalInformation = physicalInformation;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public String getMulticastAddr() {
        return multicastAddr;
    }

    public void setMulticastAddr(String multicastAddr) {
        this.multicastAddr = multicastAddr;
    }

    public int getMulticastPort() {
        return multicastPort;
    }

    public void setMulticastPort(int multicastPort) {
        this.multicastPort = multicastPort;
    }

    public String getTransportType() {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    /** TREE: the master's SocketID (none on the master); MESH: the SocketIDProvider of the peers. */
    public Object getTransportSpecificConfig() {
        return transportSpecificConfig;
    }

    public void setTransportSpecificConfig(Object transportSpecificConfig) {
        this.transportSpecificConfig = transportSpecificConfig;
    }

    public int getThreadPoolMax() {
        return threadPoolMax;
    }

    public void setThreadPoolMax(int threadPoolMax) {
        this.threadPoolMax = threadPoolMax;
    }

    public int getThreadPoolMin() {
        return threadPoolMin;
    }

    public void setThreadPoolMin(int threadPoolMin) {
        this.threadPoolMin = threadPoolMin;
    }

    public long getDetectionTimeout() {
        return detectionTimeout;
    }

    public void setDetectionTimeout(long detectionTimeout) {
        this.detectionTimeout = detectionTimeout;
    }

    public long getDiscoveryTimeout() {
        return discoveryTimeout;
    }

    public void setDiscoveryTimeout(long discoveryTimeout) {
        this.discoveryTimeout = discoveryTimeout;
    }

    public long getSyncViewDelay() {
        return syncViewDelay;
    }

    public String getInterfaceAddress() {
        return interfaceAddress;
    }

    public void setInterfaceAddress(String interfaceAddress) {
        this.interfaceAddress = interfaceAddress;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }
}
