/*
 * Finds peers by UDP multicast and talks to them over the inherited TCP connections. Each tick
 * multicasts a beacon (group name, member name, host and base port) before the normal heartbeat. A
 * listener thread adds every same-group beacon from another member to the discovered addresses,
 * which tick then dials.
 */
package jeus.scf.net.virtual.hybrid;

import static java.nio.charset.StandardCharsets.UTF_8;
import static jeus.scf.JeusMessage_SystemClusteringFramework.*;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.net.SocketID;
import jeus.net.impl.NodeInfo;
import jeus.scf.MemberInfo;
import jeus.scf.SCFBase;
import jeus.scf.SCFConfig;
import jeus.scf.net.virtual.VirtualTransport;

/**
 * Members announce their group, name and address by multicast on each heartbeat; the others
 * connect to it by TCP as in a mesh.
 */
public class HybridTransport extends VirtualTransport {
    /**
     * Only grows: an address stays here after its member leaves, so tick keeps dialing it.
     */
    private final Set<SocketID> discovered = ConcurrentHashMap.newKeySet();
    private MulticastSocket socket;
    private InetSocketAddress group;

    public HybridTransport(SCFBase base) {
        super(base);
    }

    @Override
    public void start() throws IOException {
        SCFConfig config = base.getConfig();
        group = new InetSocketAddress(InetAddress.getByName(config.getMulticastAddr()), config.getMulticastPort());
        socket = new MulticastSocket(config.getMulticastPort());
        // The null interface argument joins on the default interface.
        socket.joinGroup(group, null);
        Thread listener = new Thread(this::listen, "SCF-multicast-" + config.getInstanceName());
        listener.setDaemon(true);
        listener.start();
        // The listener starts before the TCP layer, so beacons heard early are already in
        // discovered when the first tick runs.
        super.start();
    }

    @Override
    public void stop() {
        // The TCP layer stops first. Closing the multicast socket then makes the blocked receive
        // throw, and the listener returns.
        super.stop();
        socket.close();
    }

    @Override
    protected Collection<SocketID> peerAddresses() {
        return discovered;
    }

    @Override
    protected void tick() {
        MemberInfo me = base.getMyInfo();
        byte[] beacon = (base.getConfig().getGroupName() + "\n" + me.getName() + "\n" + me.getAddress().getHost()
                + "\n" + me.getAddress().getBasePort()).getBytes(UTF_8);
        try {
            socket.send(new DatagramPacket(beacon, beacon.length, group));
        } catch (IOException e) {
            logger.log(_203_LEVEL, _203, group, e);
        }
        super.tick();
    }

    private void listen() {
        byte[] buffer = new byte[1024];
        // Each packet is read into 1024 bytes; a longer one is cut off.
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String[] fields = new String(packet.getData(), 0, packet.getLength(), UTF_8).split("\n");
            // Beacons can come back to their own sender through the group; the name check drops
            // them, and beacons from other groups are ignored.
            if (fields.length == 4 && fields[0].equals(base.getConfig().getGroupName())
                    && !fields[1].equals(base.getMyInfo().getName())) {
                discovered.add(new NodeInfo(fields[2], Integer.parseInt(fields[3]), "SCF", false));
            }
        }
    }
}
