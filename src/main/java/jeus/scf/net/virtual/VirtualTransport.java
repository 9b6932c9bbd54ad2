/*
 * Runs the TCP side of the group. Each tick sends a Hello down every open connection and dials
 * peer addresses that are neither connected nor known to be this member itself. Accepted and
 * outgoing sockets both go through serve, which exchanges Hellos, drops self-connections and
 * foreign groups, registers the peer, and reads messages until the socket closes or stays silent.
 * The peers map is shared by readers, tick and senders; it counts connections per member, so only
 * the first raises memberConnected and only the last to close raises memberLost. Subclasses pick
 * the addresses and may relay or route through a gateway.
 */
package jeus.scf.net.virtual;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jeus.net.SocketID;
import jeus.scf.SCFBase;
import jeus.scf.SCFConfig;
import jeus.scf.message.MessageContainer;
import jeus.scf.net.AbstractTransport;
import jeus.server.BaseUnifiedTransportServer;
import jeus.util.pool.ScheduledExecutor;

/**
 * Members connected by TCP on their base ports (protocol byte 'S'). A connection opens with a
 * Hello from each side (group and member info) and then carries messages, and a Hello every third
 * of the detection timeout; a peer whose connections all closed, or stayed silent for the
 * detection timeout, is lost. Each connection is read by a thread of the SCF worker pool.
 */
public abstract class VirtualTransport extends AbstractTransport {
    public static final byte PROTOCOL = 'S';

    /** Member name to its open connections, either direction; guarded by itself. */
    private final Map<String, List<Connection>> peers = new HashMap<>();
    /** Addresses with an outgoing connection, open or being opened. */
    private final Set<SocketID> outgoing = ConcurrentHashMap.newKeySet();
    /** Addresses that turned out to reach this member itself. */
    private final Set<SocketID> own = ConcurrentHashMap.newKeySet();
    private ThreadPoolExecutor workers;
    private ScheduledFuture<?> ticker;
    /**
     * Checked by every connection's read loop. Once it is false, readers stop after their next
     * message and losses are no longer reported.
     */
    private volatile boolean running;

    public static class Hello extends MessageContainer {
        private static final long serialVersionUID = 1L;
        /**
         * Compared with this member's group name; a connection whose Hello names another group is
         * closed before it is registered.
         */
        final String group;

        Hello(String group) {
            this.group = group;
        }
    }

    private static final class Connection {
        final Socket socket;
        final ObjectOutputStream out;
        final ObjectInputStream in;
        /**
         * Set at registration from the peer's Hello. It stays null for a connection that ended
         * during the handshake, and unregister is then skipped.
         */
        String peer;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // The output header is flushed before the input stream is built, because
            // ObjectInputStream's constructor blocks until it reads the peer's header; if both
            // sides built input first, neither would ever write one.
            out.flush();
            in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
        }

        /**
         * Synchronized so that the heartbeat, senders and relays don't interleave objects on one
         * stream.
         */
        synchronized void send(MessageContainer message) throws IOException {
            try {
                out.writeObject(message);
                // reset drops the stream's back-references, so a MemberInfo changed since the last
                // write is sent again in full rather than as a handle to the old copy.
                out.reset();
                out.flush();
            } catch (IOException e) {
                // Closing the socket makes this connection's reader fail, and the reader then
                // unregisters it.
                close(socket);
                throw e;
            }
        }
    }

    protected VirtualTransport(SCFBase base) {
        super(base);
    }

    /** The addresses this member keeps a connection to. */
    protected abstract Collection<SocketID> peerAddresses();

    /** Whether this member passes on what its peers send (a tree's root). */
    protected boolean relays() {
        return false;
    }

    /** The peer to send through to a member not connected here; null if none. */
    protected String gateway(String target) {
        return null;
    }

    protected String anyPeer() {
        synchronized (peers) {
            return peers.isEmpty() ? null : peers.keySet().iterator().next();
        }
    }

    @Override
    public void start() throws IOException {
        SCFConfig config = base.getConfig();
        // A SynchronousQueue holds no tasks, so once threadPoolMax threads are busy, execute is
        // refused rather than queued. Each connection occupies one thread for as long as it lives.
        workers = new ThreadPoolExecutor(config.getThreadPoolMin(), config.getThreadPoolMax(), 60, TimeUnit.SECONDS,
                new SynchronousQueue<>(), r -> {
                    Thread thread = new Thread(r, "SCF-" + config.getInstanceName());
                    thread.setDaemon(true);
                    return thread;
                });
        running = true;
        BaseUnifiedTransportServer.getServer(config.getTcpPort()).register(PROTOCOL, socket -> {
            // Accepted sockets have no address, so a self-connection found here is only closed,
            // not recorded in own.
            if (!execute(() -> serve(socket, null))) {
                close(socket);
            }
        });
        // Heartbeat period is a third of the detection timeout; for example, 3000 ms gives 1000
        // ms, so about three Hellos arrive within one read timeout. The first tick runs at once.
        ticker = ScheduledExecutor.getInstance().scheduleWithFixedDelay(this::tick, 0,
                config.getDetectionTimeout() / 3, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop() {
        // Cleared first so that readers ending because their sockets close here do not report
        // members as lost.
        running = false;
        if (ticker != null) {
            ticker.cancel(false);
        }
        for (Connection connection : connections()) {
            close(connection.socket);
        }
        if (workers != null) {
            workers.shutdownNow();
        }
    }

    /** Sends the heartbeat and connects to the addresses not connected yet. */
    protected void tick() {
        Hello hello = hello();
        for (Connection connection : connections()) {
            try {
                connection.send(hello);
            } catch (IOException e) {
                // the connection closed itself; its reader reports the loss
            }
        }
        for (SocketID address : peerAddresses()) {
            // outgoing.add claims the address, which stops a second connect while one is open or
            // pending. The claim is undone if no worker thread takes the task.
            if (!own.contains(address) && outgoing.add(address)
                    && !execute(() -> connect(address))) {
                outgoing.remove(address);
            }
        }
    }

    @Override
    protected void sendToPeers(MessageContainer message) {
        sendToPeers(message, null);
    }

    @Override
    protected void sendTo(MessageContainer message, String target) throws IOException {
        // Uses the direct connection first; otherwise it uses the gateway's first connection, and
        // the gateway forwards the message by its target only if the gateway relays.
        Connection connection = first(target);
        if (connection == null) {
            String gateway = gateway(target);
            connection = gateway == null ? null : first(gateway);
        }
        if (connection == null) {
            throw new IOException("no connection to member " + target);
        }
        connection.send(message);
    }

    private void sendToPeers(MessageContainer message, String except) {
        List<Connection> targets = new ArrayList<>();
        synchronized (peers) {
            for (Map.Entry<String, List<Connection>> peer : peers.entrySet()) {
                // Skips the peer the message came from and its original sender. Each remaining
                // peer gets one copy, on its first connection.
                if (!peer.getKey().equals(except) && !peer.getKey().equals(message.getSender().getName())) {
                    targets.add(peer.getValue().get(0));
                }
            }
        }
        for (Connection connection : targets) {
            try {
                connection.send(message);
            } catch (IOException e) {
                // the connection closed itself; its reader reports the loss
            }
        }
    }

    private void connect(SocketID address) {
        try {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(address.getHost(), address.getBasePort()),
                        (int) base.getConfig().getDetectionTimeout());
                socket.getOutputStream().write(PROTOCOL);
            } catch (IOException e) {
                close(socket);
                return;
            }
            serve(socket, address);
        } finally {
            outgoing.remove(address);
        }
    }

    /** Runs one connection: the handshake, then its messages until it closes. */
    private void serve(Socket socket, SocketID address) {
        Connection connection = null;
        try {
            // A read that waits longer than the detection timeout throws SocketTimeoutException,
            // an IOException, so a silent peer ends the loop just as a closed one does.
            socket.setSoTimeout((int) base.getConfig().getDetectionTimeout());
            socket.setTcpNoDelay(true);
            connection = new Connection(socket);
            // Each side writes its Hello before reading the other's, so neither waits on the
            // other.
            connection.send(hello());
            Hello hello = (Hello) connection.in.readObject();
            // The address led back to this member; recording it stops tick from dialing it again.
            if (hello.getSender().equals(base.getMyInfo())) {
                if (address != null) {
                    own.add(address);
                }
                return;
            }
            if (!hello.group.equals(base.getConfig().getGroupName())) {
                return;
            }
            register(connection, hello);
            while (running) {
                MessageContainer message = (MessageContainer) connection.in.readObject();
                if (message instanceof Hello) {
                    // Heartbeats refresh the sender's entry in the individual view and are not
                    // passed to handlers.
                    base.getViewManager().updateMemberInfo(message.getSender(), false);
                } else {
                    received(connection, message);
                }
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // closed, silent for the detection timeout, or no member of a group
        } finally {
            close(socket);
            if (connection != null && connection.peer != null) {
                unregister(connection);
            }
        }
    }

    private void received(Connection from, MessageContainer message) {
        String target = message.getTarget();
        // Addressed to another member: a relaying member forwards it and any other member drops
        // it. In both cases it is not delivered here.
        if (target != null && !target.equals(base.getMyInfo().getName())) {
            if (relays()) {
                try {
                    sendTo(message, target);
                } catch (IOException e) {
                    // the target is gone
                }
            }
            return;
        }
        if (target == null && relays()) {
            sendToPeers(message, from.peer);
        }
        deliver(message);
    }

    private void register(Connection connection, Hello hello) {
        boolean first;
        synchronized (peers) {
            connection.peer = hello.getSender().getName();
            List<Connection> connections = peers.computeIfAbsent(connection.peer, name -> new ArrayList<>());
            connections.add(connection);
            // Only the peer's first connection raises memberConnected. A second one, as when both
            // sides dial each other, just joins the list.
            first = connections.size() == 1;
        }
        if (first) {
            base.memberConnected(hello.getSender());
        }
    }

    private void unregister(Connection connection) {
        boolean last;
        synchronized (peers) {
            List<Connection> connections = peers.get(connection.peer);
            // remove fails when the list was already dropped. Only the removal that empties the
            // list reports the loss.
            last = connections != null && connections.remove(connection) && connections.isEmpty();
            if (last) {
                peers.remove(connection.peer);
            }
        }
        if (last && running) {
            base.memberLost(connection.peer);
        }
    }

    private Connection first(String name) {
        synchronized (peers) {
            List<Connection> connections = peers.get(name);
            // Lists in the map are never empty, because unregister drops a list as soon as its
            // last connection goes.
            return connections == null ? null : connections.get(0);
        }
    }

    private List<Connection> connections() {
        List<Connection> all = new ArrayList<>();
        synchronized (peers) {
            peers.values().forEach(all::addAll);
        }
        return all;
    }

    private Hello hello() {
        Hello hello = new Hello(base.getConfig().getGroupName());
        hello.setSender(base.getMyInfo());
        return hello;
    }

    private boolean execute(Runnable task) {
        try {
            workers.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
