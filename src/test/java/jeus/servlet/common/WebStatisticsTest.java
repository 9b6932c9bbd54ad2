/*
 * Boots one server from a generated domain.xml with two loopback listeners and checks three
 * things: the web statistics console output, the thread-pool ring buffer's averages, and what a
 * busy pool does. Listener l0 carries JMX and l1 carries the web listener http1, whose pool holds
 * 2 to 4 threads. start must run first: it closes the node manager port, starts a GreenMail SMTP
 * server and boots the server. The tests share the static server, mail, jmx, ports and release
 * fields. The exit test runs this class's main in a child JVM with its own home, with a listening
 * socket standing in as the node manager port.
 */
package jeus.servlet.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jeus.management.remote.JeusClientSocketFactory;
import jeus.server.Server;
import jeus.server.ServerMBean;
import jeus.servlet.management.WebModuleMo;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.model.TabularData;

/** Web statistics, the thread-pool monitor (dump boundary 1, restart count 1) and the stuck-thread mail, in a booted server. */
class WebStatisticsTest {
    @TempDir
    static Path home;
    static Server server;
    static GreenMail mail;
    static JMXConnector jmx;
    /**
     * ports[i] is the port of listener li: ports[0] is the base listener used for JMX and ports[1]
     * is l1, which serves http1.
     */
    static int[] ports = new int[2];
    /**
     * Each /slow handler waits on this latch, so its pool thread stays busy until stop counts it
     * down or 20 seconds pass; after the count-down, every later /slow request returns at once.
     */
    static final CountDownLatch release = new CountDownLatch(1);

    /** Boots server s1: listener http1 (stuck threads mailed through smtpPort), contexts /slow and /hello. */
    static Server boot(Path home, int smtpPort) throws Exception {
        StringBuilder listeners = new StringBuilder();
        for (int i = 0; i < ports.length; i++) {
            // Binding port 0 and closing the socket yields a port that is free at that moment,
            // which the listener then claims.
            try (ServerSocket probe = new ServerSocket(0)) {
                ports[i] = probe.getLocalPort();
            }
            // The names l0 and l1 must match the base element and the server-listener-ref of http1
            // in domain.xml.
            listeners.append("<listener><name>l" + i + "</name><listen-address>127.0.0.1</listen-address><listen-port>" + ports[i] + "</listen-port></listener>");
        }
        // The pool is checked every 1000 ms, and a thread active longer than
        // max-thread-active-time 300 is reported by mail through the SMTP handler on the
        // jeus.servlet.threadpool.notify logger.
        Files.writeString(Files.createDirectories(home.resolve("domains/test/config")).resolve("domain.xml"),
                "<domain><name>test</name><servers><server><name>s1</name><listeners><base>l0</base>" + listeners + "</listeners>"
                + "<system-logging><name>jeus.servlet.threadpool.notify</name><handler><smtp-handler><name>mail</name><host>127.0.0.1</host>"
                + "<port>" + smtpPort + "</port><from>jeus@localhost</from><to>admin@localhost</to></smtp-handler></handler></system-logging>"
                + "<web-engine check-thread-pool-period=\"1000\"><http-listener name=\"http1\" server-listener-ref=\"l1\"><thread-pool min=\"2\" max=\"4\">"
                + "<thread-state-notify max-thread-active-time=\"300\" email-notification=\"true\"/></thread-pool></http-listener></web-engine></server></servers></domain>");
        System.setProperty("jeus.home", home.toString());
        // With a dump boundary of 1, two blocked /slow requests exceed it, which produces the log
        // line "more than 1 active threads".
        System.setProperty("jeus.servlet.makeThreadDumpBoundarySize", "1");
        System.setProperty("jeus.servlet.makeThreadDumpRestartCount", "1");
        System.setProperty("jeus.nodemanager.host", "127.0.0.1");
        Server server = Server.boot("test", "s1", false);
        // /slow returns no body only after the latch opens or its 20-second wait ends.
        WebContainerManager.getInstance().addContext("/slow", (request, body, response) -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, because catching InterruptedException clears it.
                Thread.currentThread().interrupt();
            }
            return null;
        });
        WebContainerManager.getInstance().addContext("/hello", (request, body, response) -> {
            // Only URIs ending in "missing" get 404, so the three requests in the statistics test
            // give one 404 and two 200 responses.
            response.setStatus(request.getRequestUri().endsWith("missing") ? 404 : 200);
            return null;
        });
        WebModuleMo.register("/hello");
        return server;
    }

    /**
     * Writes the request but reads nothing; the caller owns the socket and closes it, and closing
     * it ends the exchange.
     */
    static Socket get(String uri) throws IOException {
        Socket socket = new Socket("127.0.0.1", ports[1]);
        socket.getOutputStream().write(("GET " + uri + " HTTP/1.1\r\nConnection: close\r\n\r\n").getBytes());
        return socket;
    }

    @BeforeAll
    static void start() throws Exception {
        // The port is bound and then closed, so nothing listens there and the node manager cannot
        // be reached from this JVM.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("jeus.nodemanager.port", String.valueOf(closed.getLocalPort()));
        }
        // dynamicPort picks a free SMTP port, which is passed to boot for the smtp-handler.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        mail.start();
        server = boot(home, mail.getSmtp().getPort());
        // Connects to the base listener l0 with null credentials.
        jmx = JeusClientSocketFactory.connect("127.0.0.1", ports[0], null, null);
    }

    @AfterAll
    static void stop() throws Exception {
        // Opens the latch first so that /slow handlers still blocked can finish before the server
        // shuts down.
        release.countDown();
        jmx.close();
        server.shutdown();
        mail.stop();
    }

    /** The tables of a console command line, run as bin/console runs it. */
    @SuppressWarnings("unchecked")
    static List<TabularData> tables(String... commandLine) throws Exception {
        // execute returns the command result, whose data is cast unchecked to the list of tables
        // the command built.
        return (List<TabularData>) JMX.newMBeanProxy(jmx.getMBeanServerConnection(), new ObjectName("jeus:j2eeType=J2EEServer,name=s1"),
                ServerMBean.class).execute(commandLine).getData();
    }

    @Test
    void showWebStatisticsShowsEachTableAndChecksItsOptions() throws Exception {
        // Each response is read to the end so the request has completed before the statistics are
        // read.
        for (String uri : new String[] {"/hello/", "/hello/a", "/hello/missing"}) {
            try (Socket socket = get(uri)) {
                socket.getInputStream().readAllBytes();
            }
        }
        assertEquals(List.of("Standard session containers of web engine s1", "Thread pools of web engine s1", "Requests of the web contexts",
                "Memory of web engine s1"), tables("show-web-statistics").stream().map(TabularData::getTitle).toList());
        // webstats -t lists the thread pools; columns 0, 2 and 3 hold the name and the min 2 and
        // max 4 set in domain.xml.
        List<Object> pool = tables("webstats", "-t").get(0).getRows().get(0);
        assertEquals(List.of("http1", "2", "4"), List.of(pool.get(0), pool.get(2), pool.get(3)));
        // st -r gives one row per context, and /hello is its first row after the three requests
        // above.
        assertEquals(List.of("/hello", "3", "2"), tables("st", "-r").get(0).getRows().get(0).subList(0, 3));
        // With -context the rows are per servlet of /hello, and the first is named default.
        assertEquals(List.of("default", "3", "2"), tables("st", "-r", "-context", "/hello").get(0).getRows().get(0).subList(0, 3));
        assertEquals("-context is only allowed with -r.", assertThrows(CommandException.class, () -> tables("st", "-context", "/hello")).getMessage());
        assertEquals("The context does not exist.", assertThrows(CommandException.class, () -> tables("st", "-r", "-context", "/x")).getMessage());
    }

    @Test
    void ringBufferAveragesTheSamplesSoFarThenTheWholeHourAndKeepsTheMaximum() throws Exception {
        // RingBuffer is an inner class, so it is created on http1's first thread pool manager,
        // with room for 3 samples.
        var ring = WebContainerManager.getInstance().getThreadPoolManagersMap().get("http1")[0].new RingBuffer(3);
        ring.add(2);
        ring.add(4);
        // With two samples the average is (2+4)/2 = 3, taken over the samples so far rather than
        // all 3 slots, which would give 2.
        assertEquals(3, ring.average());
        ring.add(6);
        ring.add(0);
        // The fourth add goes past capacity 3; the average still comes to 3 and the maximum to 6,
        // and average must return an int for the list to equal List.of(3, 6).
        assertEquals(List.of(3, 6), List.of(ring.average(), ring.getMaxCount()));
    }

    @Test
    void busyPoolIsDumpedKeptWhileTheNodeManagerIsUnreachableAndItsStuckThreadsMailed() throws Exception {
        Path log = home.resolve("domains/test/servers/s1/logs/s1.log");
        // Two /slow requests hold two pool threads on the latch; both sockets close at the end of
        // the block, but the threads stay blocked until release opens.
        try (Socket first = get("/slow"); Socket second = get("/slow")) {
            // Waits up to 10 seconds for the first mail from the pool checker.
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            assertEquals("Stuck threads in a web thread pool", mail.getReceivedMessages()[0].getSubject());
            assertEquals("Domain test, web engine s1: thread pool http1 has 2 stuck threads.", mail.getReceivedMessages()[0].getContent().toString().trim());
            // The dump line names this JVM's pid, because the server runs in the test's own
            // process.
            assertTrue(Files.readString(log).contains("more than 1 active threads: thread dump of process " + ProcessHandle.current().pid()));
            // The port set in start has no listener, so the server logs that the node manager
            // cannot be reached and keeps running.
            assertTrue(Files.readString(log).contains("the node manager cannot be reached"));
        }
    }

    @Test
    void busyPoolExitsTheServerWhenTheNodeManagerIsReachable(@TempDir Path childHome) throws Exception {
        // The backlog accepts connections without accept being called, so the child finds the node
        // manager port reachable.
        try (ServerSocket nodeManager = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            // The child gets the node manager port as a -D property because main, unlike start,
            // does not set it; stdout and stderr go together to childHome/out.
            Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), "-Djeus.nodemanager.port=" + nodeManager.getLocalPort(),
                    WebStatisticsTest.class.getName(), childHome.toString()).redirectErrorStream(true).redirectOutput(childHome.resolve("out").toFile()).start();
            assertTrue(child.waitFor(60, TimeUnit.SECONDS));
            // main exits 0 after its sleep, so exit value 255 shows the server ended the process
            // itself.
            assertEquals(255, child.exitValue());
            assertTrue(Files.readString(childHome.resolve("out")).contains("thread dumps were taken and the node manager is reachable"));
        }
    }

    /** The child server of busyPoolExitsTheServerWhenTheNodeManagerIsReachable. */
    public static void main(String[] args) throws Exception {
        // Port 1 is given as the SMTP port; mail is not checked in the child.
        boot(Path.of(args[0]), 1);
        get("/slow");
        get("/slow");
        // Leaves about 20 seconds for the pool checker to dump and exit before main falls through
        // to exit 0.
        Thread.sleep(20000);
        System.exit(0);
    }
}
