/*
 * Routes messages between members and dispatches received ones, by their exact class, to the
 * @Handles methods of registered handlers. A message whose sender is unset is stamped with this
 * member's info. A broadcast goes to the peers through the subclass and is then delivered here. A
 * targeted send is either delivered here or handed to sendTo. Subclasses supply the wire through
 * start, stop, sendToPeers and sendTo.
 */
package jeus.scf.net;

import static jeus.scf.JeusMessage_SystemClusteringFramework.*;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jeus.scf.SCFBase;
import jeus.scf.leader.election.LeaderElectionPolicy;
import jeus.scf.message.MemberInfoUpdate;
import jeus.scf.message.MessageContainer;
import jeus.util.logging.JeusLogger;

/** Carries messages between the members and hands received ones to the @Handles methods of their class. */
public abstract class AbstractTransport {
    protected static final JeusLogger logger = JeusLogger.getLogger(AbstractTransport.class);

    protected final SCFBase base;
    /**
     * Lookup is by getClass, so a handler for a superclass does not receive subclass messages.
     * Copy-on-write lists let deliver iterate while registration adds.
     */
    private final Map<Class<?>, List<Receiver>> receivers = new ConcurrentHashMap<>();

    private record Receiver(Object handler, Method method, boolean allowLoopback) {
    }

    protected AbstractTransport(SCFBase base) {
        this.base = base;
    }

    public void registerMessageHandler(Object handler) {
        for (Method method : handler.getClass().getMethods()) {
            Handles handles = method.getAnnotation(Handles.class);
            if (handles != null) {
                // getMethods sees public methods only, inherited ones included. A handler
                // registered twice receives each message twice.
                receivers.computeIfAbsent(handles.type(), type -> new CopyOnWriteArrayList<>())
                        .add(new Receiver(handler, method, handles.allowLoopback()));
            }
        }
    }

    public LeaderElectionPolicy createLeaderElectionPolicy() throws IOException {
        return new LeaderElectionPolicy(base);
    }

    public abstract void start() throws IOException;

    public abstract void stop() throws Exception;

    /** Sends to every member of the group, this one included. */
    public void send(MessageContainer message) throws IOException {
        stamp(message);
        sendToPeers(message);
        deliver(message);
    }

    public void send(MessageContainer message, String target) throws IOException {
        stamp(message);
        message.setTarget(target);
        // A message addressed to this member is delivered in the calling thread without touching
        // the network. Because its sender was stamped as this member, handlers with allowLoopback
        // false still skip it.
        if (target.equals(base.getMyInfo().getName())) {
            deliver(message);
        } else {
            sendTo(message, target);
        }
    }

    /** Sends this member's current info to the leader. */
    public boolean updateMyInfo() {
        // Returns false when sendTo throws, for example when there is no connection to the current
        // leader.
        try {
            send(new MemberInfoUpdate(), base.getLeader().getCurrentLeaderName());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    protected abstract void sendToPeers(MessageContainer message);

    protected abstract void sendTo(MessageContainer message, String target) throws IOException;

    protected void deliver(MessageContainer message) {
        // A message counts as own when its sender equals this member's info. A handler's exception
        // is logged, so the remaining receivers still run.
        boolean own = message.getSender().equals(base.getMyInfo());
        for (Receiver receiver : receivers.getOrDefault(message.getClass(), List.of())) {
            if (own && !receiver.allowLoopback()) {
                continue;
            }
            try {
                receiver.method().invoke(receiver.handler(), message);
            } catch (InvocationTargetException e) {
                logger.log(_203_LEVEL, _203, receiver.method(), e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
                logger.log(_203_LEVEL, _203, receiver.method(), e, e);
            }
        }
    }

    private void stamp(MessageContainer message) {
        if (message.getSender() == null) {
            message.setSender(base.getMyInfo());
        }
    }
}
