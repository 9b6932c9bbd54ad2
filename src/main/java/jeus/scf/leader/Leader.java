/*
 * Tracks which cluster member currently leads and connects the membership views to a transport and
 * an election policy. start creates the policy from the transport, starts the transport, then asks
 * the policy to discover the leader; assignLeader records the chosen name, and incoming
 * LeaderAnnouncement messages are passed to the policy. While this member leads, scheduleSyncView
 * batches broadcasts of the current view on a shared executor. stop marks this member stopped,
 * sends a message and waits for confirmStopping or the detection timeout before the transport
 * stops.
 */
package jeus.scf.leader;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.scf.JeusMessage_SystemClusteringFramework;
import jeus.scf.MemberInfo;
import jeus.scf.MemberState;
import jeus.scf.SCFBase;
import jeus.scf.View;
import jeus.scf.ViewManager;
import jeus.scf.leader.election.LeaderElectionPolicy;
import jeus.scf.message.MessageContainer;
import jeus.scf.net.AbstractTransport;
import jeus.scf.net.Handles;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ScheduledExecutor;

public class Leader {
    private final static JeusLogger logger = JeusLogger.getLogger(Leader.class);

    /**
     * Null until the first assignLeader call; volatile so isLeader on other threads sees the
     * latest name.
     */
    private volatile String name;
    private final SCFBase base;
    private final AbstractTransport transport;

    /**
     * Created in start, so isLeaderAssigned is false before it, and leaderAbsenceDetected and
     * handleLeaderAnnounce need start to have run.
     */
    private LeaderElectionPolicy policy;
    /**
     * A new latch is made on each stop call and counted down by confirmStopping.
     */
    private CountDownLatch stopper;
    /**
     * Set when this member's info could not reach a leader; assignLeader pushes it again when the
     * leader name changes.
     */
    private volatile boolean needToUpdate = false;
    private final Runnable syncViewTask;
    private final AtomicBoolean syncViewScheduled = new AtomicBoolean();

    public Leader(SCFBase base, AbstractTransport transport) {
        this.base = base;
        this.transport = transport;
        // Registers this instance so the @Handles method below receives announcements from other
        // members.
        transport.registerMessageHandler(this);
        // The flag is cleared before syncView captures the view, so every scheduleSyncView call
        // made during the delay folds into this run and one made during the sync schedules another.
        syncViewTask = () -> {
            syncViewScheduled.set(false);
            syncView();
        };
    }

    public ViewManager getViewManager() {
        return base.getViewManager();
    }

    public String getCurrentLeaderName() {
        return name;
    }

    public boolean isLeaderAssigned() {
        return policy != null && policy.getCurrentState().equals(LeaderState.ASSIGNED);
    }

    public MemberInfo getMyInfo() {
        return base.getMyInfo();
    }

    public boolean isLeader() {
        return isLeaderAssigned() && name != null && name.equals(getMyInfo().getName());
    }

    public void sendMessage(MessageContainer message, String target) throws IOException {
        transport.send(message, target);
    }

    public void sendMessage(MessageContainer message) throws IOException {
        transport.send(message);
    }

    public void applyView(View view) {
        getViewManager().applyLeaderView(view);
    }

    public void registerMessageHandler(Object handler) {
        transport.registerMessageHandler(handler);
    }

    public void start() throws IOException {
        policy = transport.createLeaderElectionPolicy();
        transport.start();
        policy.discoverCurrentLeader();
    }

    /**
     * The individual view is always updated first; a leader writes to its own leader view, a
     * follower asks the transport and stays flagged if that returns false, and with no leader the
     * push is only deferred.
     */
    public void updateMyInfo(MemberInfo newMyInfo) {
        getViewManager().updateMemberInfo(newMyInfo, false);
        if (isLeader()) {
            getViewManager().updateMemberInfo(newMyInfo, true);
        } else if (isLeaderAssigned()) {
            needToUpdate = !transport.updateMyInfo();
        } else {
            needToUpdate = true;
        }
    }

    public void leaderAbsenceDetected() {
        policy.electNewLeader();
    }

    public void scheduleSyncView() {
        // At most one sync is pending at a time; later requests fold into it until the task clears
        // the flag.
        if (syncViewScheduled.compareAndSet(false, true)) {
            ScheduledExecutor.getInstance().schedule(syncViewTask, base.getConfig().getSyncViewDelay(), TimeUnit.MILLISECONDS);
        }
    }

    private void syncView() {
        // On a member that does not lead, the scheduled task does nothing; a failed send is logged
        // and not retried.
        if (isLeader()) {
            try {
                transport.send(makeAnnounceMessage());
            } catch (IOException e) {
                logger.severe("[DEBUG] Synchronizing leader view failed.", e);
            }
        }
    }

    public MessageContainer makeAnnounceMessage() {
        MessageContainer messageContainer = new LeaderAnnouncement(getViewManager().getCurrentView());
        messageContainer.setSender(getMyInfo());
        return messageContainer;
    }

    @Handles(type = LeaderAnnouncement.class, allowLoopback = false)
    public void handleLeaderAnnounce(LeaderAnnouncement announce) {
        policy.leaderAnnounced(announce.getView(), announce.getSender());
    }

    public void assignLeader(String newLeader) {
        // Assigning the name already held does nothing, so events and the deferred update run only
        // on a real change.
        if (name == null || !name.equals(newLeader)) {
            // first elected leader
            if (name == null) {
                // On the first assignment, events are generated against a null previous view, so
                // the whole current view counts as new.
                View currentView = base.getViewManager().getCurrentView();
                getViewManager().generateEvents(null, base.getMyInfo(), currentView);
            }
            name = newLeader;
            if (logger.isLoggable(JeusMessage_SystemClusteringFramework._200_LEVEL)) {
                logger.log(JeusMessage_SystemClusteringFramework._200_LEVEL, JeusMessage_SystemClusteringFramework._200, name);
            }
            if (needToUpdate) {
                // Uses this member's entry from the individual view; updateMyInfo sets
                // needToUpdate again if this push also fails.
                updateMyInfo(getViewManager().getMemberByNameFromIndividualView(base.getMyInfo().getName()));
            }
        }
    }

    public void stop() throws Exception {
        try {
            getViewManager().getMyInfo().setState(MemberState.STOPPED);
            // With no alive members the count is zero and await returns at once; otherwise it
            // waits for one confirmStopping call, and a timeout continues the same way.
            stopper = new CountDownLatch(base.getCurrentAliveMembers().isEmpty() ? 0 : 1);
            transport.send(new MessageContainer());
            stopper.await(base.getConfig().getDetectionTimeout(), TimeUnit.MILLISECONDS);
        } finally {
            // The transport stops even when the send or the wait throws.
            transport.stop();
        }
    }

    public void confirmStopping() {
        // Null when stop has not run, so a stray confirmation is ignored.
        if (stopper != null) {
            stopper.countDown();
        }
    }

}
