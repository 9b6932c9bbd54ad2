package jeus.scf;

import static jeus.scf.JeusMessage_SystemClusteringFramework.*;

import jeus.util.logging.JeusLogger;

/**
 * The member's two views: the individual view (itself and the peers it reaches directly, as they
 * report themselves) and the current view (the leader's, kept by the leader and applied from its
 * announcements elsewhere). Its own entry in the current view is always its own info.
 */
public class ViewManager {
    private static final JeusLogger logger = JeusLogger.getLogger(ViewManager.class);

    private volatile MemberInfo myInfo;
    private final View individualView = new View();
    private volatile View currentView = new View();

    public ViewManager(MemberInfo myInfo) {
        this.myInfo = myInfo;
        individualView.put(myInfo);
        currentView.put(myInfo);
    }

    public MemberInfo getMyInfo() {
        return myInfo;
    }

    public View getCurrentView() {
        return currentView;
    }

    public View getIndividualView() {
        return individualView;
    }

    public MemberInfo getMemberByNameFromIndividualView(String name) {
        return individualView.get(name);
    }

    /** @param leaderView false: into the individual view; true: into the leader's view, on the leader */
    public synchronized void updateMemberInfo(MemberInfo info, boolean leaderView) {
        if (leaderView) {
            View next = currentView.copy();
            next.put(info);
            replace(next);
        } else {
            individualView.put(info);
            if (info.equals(myInfo)) {
                myInfo = info;
            }
        }
    }

    public synchronized void applyLeaderView(View view) {
        replace(view.copy());
    }

    /** Drops a member that left; from the leader's view too when this member leads. True if that view changed. */
    public synchronized boolean memberLeft(String name, boolean leaderView) {
        individualView.remove(name);
        if (!leaderView || currentView.get(name) == null) {
            return false;
        }
        View next = currentView.copy();
        next.remove(name);
        replace(next);
        return true;
    }

    private void replace(View next) {
        next.put(myInfo);
        View previous = currentView;
        currentView = next;
        generateEvents(previous, myInfo, next);
    }

    /** Logs the members that joined and left between two views; a null previous view means all joined. */
    public void generateEvents(View previous, MemberInfo myInfo, View current) {
        for (MemberInfo member : current.getMembers()) {
            if (!member.equals(myInfo) && (previous == null || previous.get(member.getName()) == null)) {
                logger.log(_201_LEVEL, _201, member.getName(), member.getAddress());
            }
        }
        if (previous != null) {
            for (MemberInfo member : previous.getMembers()) {
                if (current.get(member.getName()) == null) {
                    logger.log(_202_LEVEL, _202, member.getName());
                }
            }
        }
    }
}
