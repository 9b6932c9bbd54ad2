/*
 * Tests SCFBase membership and leader election with the DUMMY and TREE transports. config builds a
 * member's SCFConfig on a fresh loopback BaseUnifiedTransportServer and adds that server to the
 * caller's list so the caller can close it; await polls for up to ten seconds and is reused by
 * other test classes. Recorder counts LeaderAnnouncement deliveries through two handlers, one that
 * also receives the member's own announcements and one with allowLoopback off, and can run an
 * action during the first delivery. Each test starts and stops its own members; closeServers then
 * closes every transport server created during that test.
 */
package jeus.scf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import jeus.net.impl.NodeInfo;
import jeus.scf.leader.LeaderAnnouncement;
import jeus.scf.net.Handles;
import jeus.server.BaseUnifiedTransportServer;

public class SCFBaseTest {
    /**
     * Filled by config and emptied of open servers by closeServers after each test.
     */
    private final List<BaseUnifiedTransportServer> servers = new ArrayList<>();

    /** A member's configuration as JEUSGroupManagementService builds it, on a new loopback base port. */
    public static SCFConfig config(String name, String type, Object specific, List<BaseUnifiedTransportServer> servers)
            throws Exception {
        // Port 0 binds a free port; the bound address and port become the member's interface
        // address and TCP port below.
        BaseUnifiedTransportServer server = new BaseUnifiedTransportServer(InetAddress.getLoopbackAddress(), 0);
        servers.add(server);
        SCFConfig config = new SCFConfig();
        config.setGroupName("0");
        config.setInstanceName(name);
        config.setSubGroupNames(new String[]{"d"});
        config.setTransportType(type);
        config.setTransportSpecificConfig(specific);
        // Short detection and discovery timeouts keep elections and departures within await's
        // ten-second limit.
        config.setDetectionTimeout(2000);
        config.setDiscoveryTimeout(300);
        config.setInterfaceAddress(server.getAddress().getAddress().getHostAddress());
        config.setTcpPort(server.getAddress().getPort());
        return config;
    }

    /**
     * Polls every 50 ms until equals holds or ten seconds pass, then asserts once more so a
     * timeout fails showing the last value; expected must not be null.
     */
    public static void await(Object expected, Supplier<Object> actual) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !expected.equals(actual.get()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(expected, actual.get());
    }

    @AfterEach
    void closeServers() throws Exception {
        for (BaseUnifiedTransportServer server : servers) {
            server.close();
        }
    }

    public static class Recorder {
        public final AtomicInteger all = new AtomicInteger();
        public final AtomicInteger others = new AtomicInteger();
        /** Runs while the first announcement is being delivered. */
        public volatile Runnable duringFirst = () -> { };

        @Handles(type = LeaderAnnouncement.class)
        public void all(LeaderAnnouncement announcement) {
            // Only the first delivery runs duringFirst, so an action that triggers another
            // announcement runs once instead of repeating.
            if (all.incrementAndGet() == 1) {
                duringFirst.run();
            }
        }

        @Handles(type = LeaderAnnouncement.class, allowLoopback = false)
        public void others(LeaderAnnouncement announcement) {
            others.incrementAndGet();
        }
    }

    @Test
    void dummyMemberLeadsAloneKeepsItsAnnouncementsResyncsAChangeDuringASyncAndStopsAtOnce() throws Exception {
        // DUMMY needs no transport-specific config, hence null.
        SCFBase base = new SCFBase(config("m1", "DUMMY", null, servers));
        Recorder recorder = new Recorder();
        base.getLeader().registerMessageHandler(recorder);
        base.start();
        assertEquals("m1", base.getLeader().getCurrentLeaderName());
        assertEquals(Set.of("m1"), base.getCurrentAliveMemberNames());
        // m1's only subgroup is d, so the context for other has no alive members.
        assertEquals(Set.of(), base.createContext("other").getCurrentAliveMemberNames());
        // Scheduling a sync from inside the first delivery checks that a change during a sync
        // causes exactly one more: two announcements in all.
        recorder.duringFirst = base.getLeader()::scheduleSyncView;
        base.getLeader().scheduleSyncView();
        await(2, recorder.all::get);
        // Both announcements are m1's own, which the allowLoopback=false handler does not receive.
        assertEquals(0, recorder.others.get());
        long begin = System.currentTimeMillis();
        base.stop();
        // stop must return within a second and leave no alive members.
        assertTrue(System.currentTimeMillis() - begin < 1000);
        assertEquals(Set.of(), base.getCurrentAliveMembers());
    }

    @Test
    void ownInfoReachesTheLeadersViewOnlyOnceALeaderIsAssigned() throws Exception {
        SCFBase base = new SCFBase(config("m1", "DUMMY", null, servers));
        MemberInfo updated = new MemberInfo("m1", base.getMyInfo().getAddress(), new String[]{"d", "late"},
                MemberType.NORMAL, null, 1, base.getMyInfo().getStartedTime());
        base.getLeader().updateMyInfo(updated);
        assertSame(updated, base.getMyInfo());
        // Before start there is no leader, so the update changes only getMyInfo and the view still
        // holds a different object for m1.
        assertNotSame(updated, base.getCurrentMemberInfo("m1"));
        base.start();
        assertSame(updated, base.getCurrentMemberInfo("m1"));
        // After start the view holds the updated info, so m1 is alive in the added subgroup late.
        assertEquals(Set.of("m1"), base.createContext("late").getCurrentAliveMemberNames());
        base.stop();
    }

    @Test
    void announcementsAreAppliedUnlessAnAliveMemberOutranksTheSender() throws Exception {
        SCFBase base = new SCFBase(config("m1", "DUMMY", null, servers));
        base.start();
        // Port 1 is never contacted; these members only appear through announcements passed
        // straight to handleLeaderAnnounce.
        NodeInfo address = new NodeInfo("localhost", 1, "SCF", false);
        // A started time of Long.MAX_VALUE makes m0 younger than m1, so m1 outranks it and the
        // announcement is ignored.
        MemberInfo younger = new MemberInfo("m0", address, new String[]{"d"}, MemberType.NORMAL, null, 2, Long.MAX_VALUE);
        // The SPR type outranks m1 despite the same late start, so this announcement is applied
        // and m9 becomes leader.
        MemberInfo admin = new MemberInfo("m9", address, new String[]{"d"}, MemberType.SPR, null, 3, Long.MAX_VALUE);
        announce(base, younger);
        assertEquals("m1", base.getLeader().getCurrentLeaderName());
        assertEquals(Set.of("m1"), base.getCurrentAliveMemberNames());
        announce(base, admin);
        assertEquals("m9", base.getLeader().getCurrentLeaderName());
        assertEquals(Set.of("m1", "m9"), base.getCurrentAliveMemberNames());
        base.stop();
    }

    /**
     * Wraps sender as the only member of a view and delivers it as though it came from that
     * sender.
     */
    private static void announce(SCFBase base, MemberInfo sender) {
        View view = new View();
        view.put(sender);
        LeaderAnnouncement announcement = new LeaderAnnouncement(view);
        announcement.setSender(sender);
        base.getLeader().handleLeaderAnnounce(announcement);
    }

    @Test
    void treeMembersMeetThroughTheRootAndElectThemselvesWhenItStops() throws Exception {
        SCFConfig rootConfig = config("root", "TREE", null, servers);
        // As SPR, root wins the election over the other two.
        rootConfig.setMemberType(MemberType.SPR);
        SCFBase root = new SCFBase(rootConfig);
        // TREE members get the root's transport address as their transport-specific config.
        NodeInfo master = new NodeInfo(rootConfig.getInterfaceAddress(), rootConfig.getTcpPort(), "SCF", false);
        SCFBase first = new SCFBase(config("first", "TREE", master, servers));
        SCFBase second = new SCFBase(config("second", "TREE", master, servers));
        root.start();
        first.start();
        second.start();
        for (SCFBase member : List.of(root, first, second)) {
            await(Set.of("root", "first", "second"), member::getCurrentAliveMemberNames);
            assertEquals("root", member.getLeader().getCurrentLeaderName());
        }
        // The others drop first from their views; once root stops too, second is left to elect
        // itself.
        first.stop();
        await(Set.of("root", "second"), second::getCurrentAliveMemberNames);
        root.stop();
        await("second", second.getLeader()::getCurrentLeaderName);
        assertEquals(Set.of("second"), second.getCurrentAliveMemberNames());
        second.stop();
    }
}
