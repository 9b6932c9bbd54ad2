/*
 * Boots server s1 of a two-server MESH domain and runs s2 as a bare SCFBase peer in the same JVM,
 * on the transport server made by SCFBaseTest.config. The peer uses the peers provider holding
 * both servers' SCF addresses, and domain.xml puts only s2 in cluster c1. The test walks through
 * the join, the leader, cluster contexts, a subgroup change, the list-corelated-servers command,
 * removal of s2 from the configuration and the peer's departure, each step relying on the view
 * reached by the one before.
 */
package jeus.server.service.internal;

import static jeus.scf.SCFBaseTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.net.impl.NodeInfo;
import jeus.scf.SCFBase;
import jeus.scf.SCFBaseTest;
import jeus.scf.SCFConfig;
import jeus.server.BaseUnifiedTransportServer;
import jeus.server.Server;
import jeus.tool.console.executor.CommandExecutor;
import jeus.tool.console.model.TabularData;
import jeus.xml.binding.jeusDD.DomainType;

class JEUSGroupManagementServiceTest {
    @TempDir
    Path home;

    @Test
    void bootedServerMeetsAPeerOfItsDomainAndSeesItLeave() throws Exception {
        List<BaseUnifiedTransportServer> servers = new ArrayList<>();
        JEUSGroupManagementService.SocketIDProviderImpl peers = new JEUSGroupManagementService.SocketIDProviderImpl();
        // s2's port comes from the config's own transport server, so port2 is already bound; port1
        // is only probed and left for s1 to bind.
        SCFConfig config = SCFBaseTest.config("s2", "MESH", peers, servers);
        // c1 is s2's cluster and test is the domain name.
        config.setSubGroupNames(new String[]{"c1", "test"});
        int port2 = config.getTcpPort();
        int port1;
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
            port1 = probe.getLocalPort();
        }
        Path configDir = Files.createDirectories(home.resolve("domains/test/config"));
        StringBuilder xml = new StringBuilder("<domain><name>test</name><admin-server-name>s1</admin-server-name>"
                + "<system-clustering-framework><transport>MESH</transport><failure-detection-timeout>2000"
                + "</failure-detection-timeout><leader-discovery-timeout>300</leader-discovery-timeout>"
                + "</system-clustering-framework><servers>");
        for (int i = 1; i <= 2; i++) {
            xml.append("<server><name>s").append(i).append("</name><listeners><base>base</base><listener><name>base")
                    .append("</name><listen-address>127.0.0.1</listen-address><listen-port>")
                    .append(i == 1 ? port1 : port2).append("</listen-port></listener></listeners></server>");
            // The provider lists both servers' SCF addresses, the peer's own included.
            peers.add(new NodeInfo("127.0.0.1", i == 1 ? port1 : port2, "SCF", false));
        }
        Files.writeString(configDir.resolve("domain.xml"), xml
                + "</servers><clusters><cluster><name>c1</name><servers><server-name>s2</server-name></servers>"
                + "</cluster></clusters></domain>");
        System.setProperty("jeus.home", home.toString());

        Server server = Server.boot("test", "s1", false);
        SCFBase peer = new SCFBase(config);
        try {
            peer.start();
            await(List.of("s1", "s2"), JEUSGroupManagementService::getAliveServers);
            await(Set.of("s1", "s2"), peer::getCurrentAliveMemberNames);
            // s1, named admin server in domain.xml, is the leader the peer sees.
            assertEquals("s1", peer.getLeader().getCurrentLeaderName());
            assertEquals(Set.of("s2"), JEUSGroupManagementService.getClusterSCFContext("c1").getCurrentAliveMemberNames());
            // The peer runs in this JVM, so its reported pid is this process's pid.
            assertEquals(ProcessHandle.current().pid(), JEUSGroupManagementService.getMemberPid("s2"));

            Thread.sleep(500); // the announcements of the join have passed
            // Moves s1 to subgroup c2; the peer must then see s1 alive in c2.
            JEUSGroupManagementService.changeSubGroup("c2");
            await(Set.of("s1"), () -> peer.createContext("c2").getCurrentAliveMemberNames());

            NodeInfo address2 = new NodeInfo("127.0.0.1", port2, "SCF", false);
            assertTrue(JEUSGroupManagementService.provider.getCurrentInfos().contains(address2));
            List<List<Object>> members = ((TabularData) ((List<?>) CommandExecutor.execute(
                    new String[] {"list-corelated-servers", "-group", "c2"}).getData()).get(0)).getRows();
            assertEquals(List.of("s1", "127.0.0.1:" + port1), members.get(0).subList(0, 2));
            assertEquals(1, members.size());
            // Removing s2 from the editing domain and activating must drop its address from the
            // provider.
            ConfigurationManagerMBean manager = ConfigurationManagerAgentService.getInstance();
            DomainType domain = (DomainType) manager.getEditingDomainType();
            domain.getServers().getServer().removeIf(serverType -> serverType.getName().equals("s2"));
            manager.saveDomainType(domain);
            manager.activate();
            assertFalse(JEUSGroupManagementService.provider.getCurrentInfos().contains(address2));

            long begin = System.currentTimeMillis();
            peer.stop();
            // The peer's stop must return within two seconds, and s1 must then drop it from its
            // alive list.
            assertTrue(System.currentTimeMillis() - begin < 2000);
            await(List.of("s1"), JEUSGroupManagementService::getAliveServers);
        } finally {
            server.shutdown();
            // The peer's transport server came from config into this local list, so it is closed
            // here.
            servers.get(0).close();
        }
        // After shutdown no servers are reported alive.
        assertEquals(List.of(), JEUSGroupManagementService.getAliveServers());
    }
}
