/*
 * Holds this server's place in its cluster group: the ViewManager keeps the own info and the
 * views, a transport picked by the configured type carries messages, and the Leader runs elections
 * and view syncs. start starts the leader before marking the base running and sending the own
 * info; stop clears the flag first. Member events from the transport update the views, and on the
 * leader also schedule a view sync. Alive-member queries read the current view but use the own
 * live info in place of the view's entry for this server.
 */
package jeus.scf;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import jeus.net.impl.NodeInfo;
import jeus.scf.leader.Leader;
import jeus.scf.message.MemberInfoUpdate;
import jeus.scf.message.MessageContainer;
import jeus.scf.message.StopConfirmation;
import jeus.scf.net.AbstractTransport;
import jeus.scf.net.DummyTransport;
import jeus.scf.net.Handles;
import jeus.scf.net.TransportType;
import jeus.scf.net.virtual.hybrid.HybridTransport;
import jeus.scf.net.virtual.mesh.MeshTransport;
import jeus.scf.net.virtual.tree.TreeTransport;

/**
 * A server's membership in its group: its own info, its views, the transport of its
 * configuration and the leader. As a context it covers the whole group.
 */
public class SCFBase implements SCFContext {
    private final SCFConfig config;
    private final ViewManager viewManager;
    private final AbstractTransport transport;
    private final Leader leader;
    private volatile boolean running;

    public SCFBase(SCFConfig config) {
        this.config = config;
        // The own address is the interface address and TCP port with service "SCF"; the pid is
        // this JVM's and the start time is the moment of construction.
        viewManager = new ViewManager(new MemberInfo(config.getInstanceName(),
                new NodeInfo(config.getInterfaceAddress(), config.getTcpPort(), "SCF", false),
                config.getSubGroupNames(), config.getMemberType(), config.getPhysicalInformation(),
                ProcessHandle.current().pid(), System.currentTimeMillis()));
        // valueOf throws IllegalArgumentException for any name outside the four types; the switch
        // covers all four, so it needs no default.
        transport = switch (TransportType.valueOf(config.getTransportType())) {
            case MESH -> new MeshTransport(this);
            case TREE -> new TreeTransport(this);
            case HYBRID -> new HybridTransport(this);
            case DUMMY -> new DummyTransport(this);
        };
        leader = new Leader(this, transport);
        // Registers this object so its @Handles methods receive their messages.
        leader.registerMessageHandler(this);
    }

    public SCFConfig getConfig() {
        return config;
    }

    public ViewManager getViewManager() {
        return viewManager;
    }

    public Leader getLeader() {
        return leader;
    }

    public MemberInfo getMyInfo() {
        return viewManager.getMyInfo();
    }

    public boolean isRunning() {
        return running;
    }

    public void start() throws Exception {
        // The own info is sent only after the leader has started.
        leader.start();
        running = true;
        updateMyInfo();
    }

    public void stop() throws Exception {
        running = false;
        leader.stop();
    }

    @Override
    public Set<MemberInfo> getCurrentAliveMembers() {
        return aliveMembers(null);
    }

    /** A context of the members in the sub-group. */
    public SCFContext createContext(String subGroupName) {
        // Each call recomputes from the current view, so the context follows later view changes.
        return () -> aliveMembers(subGroupName);
    }

    /** @return null when the current view has no such member */
    public MemberInfo getCurrentMemberInfo(String name) {
        return viewManager.getCurrentView().get(name);
    }

    public void addSubGroup(String name) {
        // The check keeps the list free of duplicates; the update is sent even when the name was
        // already there.
        if (!getMyInfo().getSubGroups().contains(name)) {
            getMyInfo().getSubGroups().add(name);
        }
        updateMyInfo();
    }

    public void removeSubGroup(String name) {
        // Removing an absent name changes nothing but still sends an update.
        getMyInfo().getSubGroups().remove(name);
        updateMyInfo();
    }

    /** Sends the own info to the leader; the leader announces it. */
    private void updateMyInfo() {
        leader.updateMyInfo(getMyInfo());
        // On the leader the sync is scheduled here so the group gets the changed info.
        if (leader.isLeader()) {
            leader.scheduleSyncView();
        }
    }

    private Set<MemberInfo> aliveMembers(String subGroupName) {
        Set<MemberInfo> alive = new LinkedHashSet<>();
        MemberInfo myInfo = getMyInfo();
        for (MemberInfo member : viewManager.getCurrentView().getMembers()) {
            // The view's entry for this server may be an older record; the own info replaces it,
            // so after addSubGroup("g2") the context of "g2" includes this server at once.
            if (member.equals(myInfo)) {
                member = myInfo;
            }
            // STOPPED members are left out; a null sub-group name means the whole group.
            if (member.getState() != MemberState.STOPPED
                    && (subGroupName == null || member.getSubGroups().contains(subGroupName))) {
                alive.add(member);
            }
        }
        return alive;
    }

    /** A peer connected: it joins the individual view, and on the leader the leader's view. */
    public void memberConnected(MemberInfo member) {
        // false updates the individual view, true the leader's view.
        viewManager.updateMemberInfo(member, false);
        if (leader.isLeader()) {
            viewManager.updateMemberInfo(member, true);
            leader.scheduleSyncView();
        }
    }

    /** A peer stopped, closed its connections or was silent for the detection timeout. */
    public void memberLost(String name) {
        // A sync follows only when memberLeft returns true; otherwise a lost member named as the
        // current leader starts leaderAbsenceDetected.
        if (viewManager.memberLeft(name, leader.isLeader())) {
            leader.scheduleSyncView();
        } else if (name.equals(leader.getCurrentLeaderName())) {
            leader.leaderAbsenceDetected();
        }
    }

    /**
     * allowLoopback = false keeps this server from handling its own stopping message and marking
     * itself lost.
     */
    @Handles(type = MessageContainer.class, allowLoopback = false)
    public void memberStopping(MessageContainer message) {
        String name = message.getSender().getName();
        memberLost(name);
        if (leader.isLeader()) {
            try {
                // Only the leader confirms; an IOException is ignored because the stopping member
                // may have closed already.
                transport.send(new StopConfirmation(), name);
            } catch (IOException e) {
                // it has gone already
            }
        }
    }

    @Handles(type = StopConfirmation.class)
    public void stopConfirmed(StopConfirmation message) {
        leader.confirmStopping();
    }

    @Handles(type = MemberInfoUpdate.class)
    public void memberUpdated(MemberInfoUpdate message) {
        // Only the leader applies updates to its view; other members ignore them and get the
        // change with the next synced view.
        if (leader.isLeader()) {
            viewManager.updateMemberInfo(message.getSender(), true);
            leader.scheduleSyncView();
        }
    }
}
