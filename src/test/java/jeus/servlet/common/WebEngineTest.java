/*
 * Tests the web engine's HTTP listeners through raw sockets against one server booted for the
 * whole class. boot reserves five free loopback ports, writes a domain with base listener l0 and
 * four HTTP listeners on l1 to l4 with different pool settings, and registers two contexts: /echo
 * returns the worker thread name, method and body, and /wait blocks on the shared release latch.
 * exchange and readResponse reduce each reply to its status and body so tests compare plain
 * strings. Tests that use /wait replace release first; the initial zero latch lets /wait return at
 * once.
 */
package jeus.servlet.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.server.Server;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebThreadPoolExecutor;

/** HTTP listeners and their worker pools, in a server booted with a web engine on loopback ports. */
class WebEngineTest {
    @TempDir
    static Path home;
    static Server server;
    static int[] ports = new int[5];
    /**
     * volatile because workers read it while a test thread swaps in a new latch.
     */
    static volatile CountDownLatch release = new CountDownLatch(0);

    @BeforeAll
    static void boot() throws Exception {
        ServerSocket[] probes = new ServerSocket[ports.length];
        StringBuilder listeners = new StringBuilder();
        for (int i = 0; i < ports.length; i++) {
            // Every probe stays open until all ports are picked, so the five ports differ; they
            // are closed before boot binds them.
            probes[i] = new ServerSocket(0);
            ports[i] = probes[i].getLocalPort();
            listeners.append("<listener><name>l").append(i).append("</name><listen-address>127.0.0.1</listen-address><listen-port>")
                    .append(ports[i]).append("</listen-port></listener>");
        }
        for (ServerSocket probe : probes) {
            probe.close();
        }
        Path config = Files.createDirectories(home.resolve("domains/test/config"));
        // http1 has read-timeout 1000, max-post-size 100 and 2 to 4 workers; tight allows one
        // worker and one queued request; interrupting and replacing flag a worker active past 300,
        // and only the first interrupts it.
        Files.writeString(config.resolve("domain.xml"), "<domain><name>test</name><servers><server><name>s1</name>"
                + "<listeners><base>l0</base>" + listeners + "</listeners><web-engine check-thread-pool-period=\"1000\">"
                + "<http-listener name=\"http1\" server-listener-ref=\"l1\" read-timeout=\"1000\" max-post-size=\"100\"><thread-pool min=\"2\" max=\"4\"/></http-listener>"
                + "<http-listener name=\"tight\" server-listener-ref=\"l2\"><thread-pool min=\"1\" max=\"1\" max-queue=\"1\"/></http-listener>"
                + "<http-listener name=\"interrupting\" server-listener-ref=\"l3\"><thread-pool min=\"1\" max=\"1\">"
                + "<thread-state-notify max-thread-active-time=\"300\" interrupt-thread=\"true\"/></thread-pool></http-listener>"
                + "<http-listener name=\"replacing\" server-listener-ref=\"l4\"><thread-pool min=\"1\" max=\"1\">"
                + "<thread-state-notify max-thread-active-time=\"300\"/></thread-pool></http-listener>"
                + "</web-engine></server></servers></domain>");
        System.setProperty("jeus.home", home.toString());
        server = Server.boot("test", "s1", false);
        WebContainerManager engine = WebContainerManager.getInstance();
        // ISO-8859-1 maps bytes one to one, so the body comes back unchanged; the thread name
        // shows which listener's pool served it, e.g. http1-.
        engine.addContext("/echo", (request, body, response) -> (Thread.currentThread().getName() + " "
                + request.getMethod() + " " + new String(body.readAllBytes(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
        engine.addContext("/wait", (request, body, response) -> {
            try {
                // Waits up to ten seconds for release; an interrupt from the stuck-thread check
                // returns interrupted instead.
                return release.await(10, TimeUnit.SECONDS) ? "released".getBytes() : "timed out".getBytes();
            } catch (InterruptedException e) {
                return "interrupted".getBytes();
            }
        });
    }

    @AfterAll
    static void shutdown() {
        server.shutdown();
    }

    static Socket connect(int listener) throws IOException {
        Socket socket = new Socket("127.0.0.1", ports[listener]);
        // A ten-second read timeout keeps a missing reply from hanging the test.
        socket.setSoTimeout(10000);
        return socket;
    }

    /** Sends request and reads one response: "status body", or "EOF" when the connection closes first. */
    static String exchange(Socket socket, String request) throws IOException {
        socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
        return readResponse(socket.getInputStream());
    }

    static String readResponse(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time up to the blank line, so no body bytes are consumed before the
        // length is known.
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                return "EOF";
            }
            head.write(b);
        }
        String text = head.toString(StandardCharsets.ISO_8859_1);
        // Without Content-Length the body is taken as empty, so the interim 100 reply reads as
        // "100 ".
        int length = text.contains("Content-Length: ") ? Integer.parseInt(text.replaceAll("(?s).*Content-Length: (\\d+).*", "$1")) : 0;
        // In "HTTP/1.1 404 Not Found", characters 9 to 11 are the status code.
        return text.substring(9, 12) + " " + new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
    }

    static boolean closed(Socket socket) throws IOException {
        // Blocks until a byte, end of stream or the read timeout; true only at end of stream.
        return socket.getInputStream().read() < 0;
    }

    static ThreadPoolManager pool(String listener) {
        // Only the first manager registered for the listener name is used.
        return WebContainerManager.getInstance().getThreadPoolManagersMap().get(listener)[0];
    }

    @Test
    void keepAliveAnswersEachRequestOnWorkersAndConnectionCloseCloses() throws Exception {
        try (Socket socket = connect(1)) {
            assertTrue(exchange(socket, "GET /nothing HTTP/1.1\r\nHost: x\r\n\r\n").startsWith("404 <html>"));
            assertTrue(exchange(socket, "GET /echo HTTP/1.1\r\nHost: x\r\n\r\n").startsWith("200 http1-"));
            // Connection: close makes the server close after this reply.
            assertTrue(exchange(socket, "GET /nothing HTTP/1.1\r\nConnection: close\r\n\r\n").startsWith("404"));
            assertTrue(closed(socket));
        }
    }

    @Test
    void contentLengthAndChunkedBodiesReachTheProcessorWhole() throws Exception {
        try (Socket socket = connect(1)) {
            assertTrue(exchange(socket, "POST /echo HTTP/1.1\r\nContent-Length: 11\r\n\r\nhello world").endsWith(" POST hello world"));
            // The first chunk is split across two writes with a pause, so the body must be joined
            // across reads; the 6;x=1 chunk extension and the X-Sum trailer must be accepted.
            socket.getOutputStream().write("POST /echo HTTP/1.1\r\nTransfer-Encoding: chunked\r\nTrailer: X-Sum\r\n\r\n5\r\nhel".getBytes());
            Thread.sleep(100);
            assertTrue(exchange(socket, "lo\r\n6;x=1\r\n world\r\n0\r\nX-Sum: 1\r\n\r\n").endsWith(" POST hello world"));
            assertTrue(exchange(socket, "POST /nothing HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n0\r\n\r\n").startsWith("404"));
        }
    }

    @Test
    void expectGets100BeforeTheBodyOr417() throws Exception {
        try (Socket socket = connect(1)) {
            socket.getOutputStream().write("POST /echo HTTP/1.1\r\nContent-Length: 5\r\nExpect: 100-continue\r\n\r\n".getBytes());
            // The interim 100 reply has no body and comes before the body is sent.
            assertEquals("100 ", readResponse(socket.getInputStream()));
            assertTrue(exchange(socket, "hello").endsWith(" POST hello"));
            // An unknown expectation gets 417 with no body, and the connection still serves the
            // next request.
            assertEquals("417 ", exchange(socket, "POST /echo HTTP/1.1\r\nContent-Length: 5\r\nExpect: something\r\n\r\n"));
            assertTrue(exchange(socket, "GET /nothing HTTP/1.1\r\n\r\n").startsWith("404"));
        }
    }

    @Test
    void badFramingAndLimitsGetTheirStatusAndClose() throws Exception {
        // Chunked with Content-Length and a repeated Content-Length are ambiguous framing; 101
        // bytes exceeds max-post-size 100; 101 extra header lines exceed the header limit.
        String[][] cases = {
                {"400", "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\nContent-Length: 5\r\n\r\n"},
                {"400", "POST / HTTP/1.1\r\nContent-Length: 5\r\nContent-Length: 5\r\n\r\nhello"},
                {"413", "POST / HTTP/1.1\r\nContent-Length: 101\r\n\r\n"},
                {"431", "GET / HTTP/1.1\r\n" + "X: y\r\n".repeat(101) + "\r\n"}};
        for (String[] c : cases) {
            try (Socket socket = connect(1)) {
                assertTrue(exchange(socket, c[1]).startsWith(c[0] + " <html>"), c[1]);
                assertTrue(closed(socket));
            }
        }
    }

    @Test
    void aStalledRequestLineIsClosedAfterTheReadTimeout() throws Exception {
        try (Socket socket = connect(1)) {
            socket.getOutputStream().write("GET /noth".getBytes());
            long start = System.nanoTime();
            assertTrue(closed(socket));
            long millis = (System.nanoTime() - start) / 1000000;
            // Bounds around http1's 1000 read timeout leave room for scheduling delays.
            assertTrue(millis > 500 && millis < 5000, millis + " ms");
        }
    }

    @Test
    void aRequestThePoolCannotTakeLosesItsConnection() throws Exception {
        release = new CountDownLatch(1);
        // With one worker and one queue slot, busy takes the worker, queued waits, and rejected
        // gets no reply before its connection closes.
        try (Socket busy = connect(2); Socket queued = connect(2); Socket rejected = connect(2)) {
            busy.getOutputStream().write("GET /wait HTTP/1.1\r\n\r\n".getBytes());
            // The pauses let each request reach the pool before the next is sent.
            Thread.sleep(300);
            queued.getOutputStream().write("GET /wait HTTP/1.1\r\n\r\n".getBytes());
            Thread.sleep(300);
            assertEquals("EOF", exchange(rejected, "GET /wait HTTP/1.1\r\n\r\n"));
            release.countDown();
            assertEquals("200 released", readResponse(busy.getInputStream()));
            assertEquals("200 released", readResponse(queued.getInputStream()));
        }
    }

    @Test
    void stuckThreadsAreInterruptedOrReplacedAsConfigured() throws Exception {
        release = new CountDownLatch(1);
        try (Socket socket = connect(3)) {
            // The stuck-thread check interrupts the blocked worker after 300, so /wait answers
            // interrupted long before its ten-second wait ends.
            assertEquals("200 interrupted", exchange(socket, "GET /wait HTTP/1.1\r\n\r\n"));
        }
        try (Socket stuck = connect(4); Socket next = connect(4)) {
            stuck.getOutputStream().write("GET /wait HTTP/1.1\r\n\r\n".getBytes());
            // replacing does not interrupt: the stuck worker keeps waiting while a new worker,
            // replacing-2, serves the next request, and the pool counts one stuck worker.
            assertTrue(exchange(next, "GET /echo HTTP/1.1\r\n\r\n").startsWith("200 replacing-2 "));
            assertEquals(1, ((WebThreadPoolExecutor) pool("replacing").getWebThreadPoolExecutor()).getStuckWorkersCount());
            release.countDown();
            // Once released, the stuck worker still answers its own request.
            assertEquals("200 released", readResponse(stuck.getInputStream()));
        }
    }

    @Test
    void thePoolCheckRestoresTheMinimum() {
        ThreadPoolManager manager = pool("http1");
        assertEquals(2, ((WebThreadPoolExecutor) manager.getWebThreadPoolExecutor()).getPoolSize());
        manager.setMinThreadNum(3);
        // An explicit check grows the pool to the new minimum; the minimum is then set back to the
        // configured 2.
        manager.checkThreadPool();
        assertEquals(3, ((WebThreadPoolExecutor) manager.getWebThreadPoolExecutor()).getPoolSize());
        manager.setMinThreadNum(2);
    }
}
