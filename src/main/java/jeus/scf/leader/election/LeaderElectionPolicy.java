package jeus.scf.leader.election;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jeus.scf.MemberInfo;
import jeus.scf.MemberState;
import jeus.scf.MemberType;
import jeus.scf.SCFBase;
import jeus.scf.View;
import jeus.scf.leader.Leader;
import jeus.scf.leader.LeaderState;

/**
 * The leader is the best ranked alive member: SPR members first, then the longest running, then
 * by name. A member accepts an announcement unless it knows an alive member ranked above the
 * sender; a leader that rejects one announces its own view so that the other yields.
 */
public class LeaderElectionPolicy {
    static final Comparator<MemberInfo> RANK = Comparator.comparing((MemberInfo m) -> m.getType() != MemberType.SPR)
            .thenComparingLong(MemberInfo::getStartedTime).thenComparing(MemberInfo::getName);

    protected final SCFBase base;
    private final CountDownLatch assigned = new CountDownLatch(1);
    private volatile LeaderState state = LeaderState.DISCOVERING;

    public LeaderElectionPolicy(SCFBase base) {
        this.base = base;
    }

    public LeaderState getCurrentState() {
        return state;
    }

    /** Waits up to the discovery timeout for an accepted announcement, else elects a leader. */
    public void discoverCurrentLeader() throws IOException {
        try {
            assigned.await(base.getConfig().getDiscoveryTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new InterruptedIOException("leader discovery interrupted");
        }
        synchronized (this) {
            if (state != LeaderState.ASSIGNED) {
                electNewLeader();
            }
        }
    }

    /** Elects among the alive members this member reaches directly; a new leader takes them as its view. */
    public synchronized void electNewLeader() {
        MemberInfo best = aliveMembers().stream().min(RANK).orElse(base.getMyInfo());
        Leader leader = assign(best.getName());
        if (leader.isLeader()) {
            leader.applyView(base.getViewManager().getIndividualView());
            leader.scheduleSyncView();
        }
    }

    public synchronized void leaderAnnounced(View view, MemberInfo sender) {
        for (MemberInfo member : aliveMembers()) {
            if (RANK.compare(member, sender) < 0) {
                if (base.getLeader().isLeader()) {
                    base.getLeader().scheduleSyncView();
                }
                return;
            }
        }
        assign(sender.getName()).applyView(view);
    }

    private Leader assign(String name) {
        // ASSIGNED comes first: assignLeader retries a deferred update only for an assigned leader.
        state = LeaderState.ASSIGNED;
        Leader leader = base.getLeader();
        leader.assignLeader(name);
        assigned.countDown();
        return leader;
    }

    private List<MemberInfo> aliveMembers() {
        List<MemberInfo> alive = new ArrayList<>();
        for (MemberInfo member : base.getViewManager().getIndividualView().getMembers()) {
            if (member.getState() != MemberState.STOPPED) {
                alive.add(member);
            }
        }
        return alive;
    }
}
