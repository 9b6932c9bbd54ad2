/*
 * Boots a server from a generated domain.xml with three loopback listeners: l0 is the base, l1
 * backs h2 with an http2 element, and l2 backs h1 with none. It registers /echo, which answers
 * with the method, the host header and the request body. The tests drive these listeners three
 * ways: the JDK HttpClient's h2c upgrade, raw prior-knowledge frames built with an hpack Encoder,
 * and raw HTTP/1.1 upgrade edge cases. The class-level @Timeout limits each test to 30 seconds.
 */
package jeus.servlet.connection.unified.http2;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static jeus.servlet.connection.unified.http2.Http2MessageReader.CONTINUATION;
import static jeus.servlet.connection.unified.http2.Http2MessageReader.DATA;
import static jeus.servlet.connection.unified.http2.Http2MessageReader.END_HEADERS;
import static jeus.servlet.connection.unified.http2.Http2MessageReader.END_STREAM;
import static jeus.servlet.connection.unified.http2.Http2MessageReader.HEADERS;
import static jeus.servlet.connection.unified.http2.Http2MessageReader.PING;
import static jeus.servlet.connection.unified.http2.Http2MessageReader.SETTINGS;
import static jeus.servlet.connection.unified.http2.Http2MessageReader.WINDOW_UPDATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.twitter.hpack.Decoder;
import com.twitter.hpack.Encoder;

import jeus.server.Server;
import jeus.servlet.common.WebContainerManager;

/** HTTP/2 on the listeners of a booted server: l1 has HTTP/2 settings, l2 none. */
@Timeout(30)
class Http2Test {
    @TempDir
    static Path home;
    static Server server;
    /**
     * ports[i] is the port of listener li, so ports[1] is the HTTP/2 listener and ports[2] the
     * plain one.
     */
    static int[] ports = new int[3];

    @BeforeAll
    static void boot() throws Exception {
        String listeners = "";
        for (int i = 0; i < ports.length; i++) {
            // Binding port 0 and closing the socket yields a port that is free at that moment,
            // which the listener then binds.
            try (ServerSocket probe = new ServerSocket(0)) {
                ports[i] = probe.getLocalPort();
            }
            listeners += "<listener><name>l" + i + "</name><listen-address>127.0.0.1</listen-address><listen-port>" + ports[i] + "</listen-port></listener>";
        }
        Files.writeString(Files.createDirectories(home.resolve("domains/test/config")).resolve("domain.xml"),
                "<domain><name>test</name><servers><server><name>s1</name><listeners><base>l0</base>" + listeners
                + "</listeners><web-engine><http-listener name=\"h2\" server-listener-ref=\"l1\"><http2/></http-listener>"
                + "<http-listener name=\"h1\" server-listener-ref=\"l2\"/></web-engine></server></servers></domain>");
        System.setProperty("jeus.home", home.toString());
        server = Server.boot("test", "s1", false);
        // Bytes pass through ISO_8859_1 in both directions, so each body byte maps to one char and
        // back unchanged.
        WebContainerManager.getInstance().addContext("/echo", (request, body, response) ->
                (request.getMethod() + " " + request.getHeader("host") + " " + new String(body.readAllBytes(), ISO_8859_1)).getBytes(ISO_8859_1));
    }

    @AfterAll
    static void shutdown() {
        server.shutdown();
    }

    /** Bodies and answers pass the 65535-byte initial windows: the upgrade request's as HTTP/1, the next in DATA. */
    @Test
    void httpClientUpgradesOnlyWhereTheListenerHasHttp2Settings() throws Exception {
        // With HTTP_2 on an http URI, the client tries the h2c upgrade on its first request and
        // keeps HTTP/2 only where the server accepts it.
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
        URI uri = URI.create("http://127.0.0.1:" + ports[1] + "/echo");
        // 70000 bytes is more than the 65535-byte initial flow-control window, so the body can
        // only pass if windows are updated.
        String body = "x".repeat(70000);
        // The first pass carries the upgrade request, and the second goes over the established
        // HTTP/2 connection in DATA frames.
        for (int i = 0; i < 2; i++) {
            var post = client.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(body)).build(), BodyHandlers.ofString());
            assertEquals(HttpClient.Version.HTTP_2, post.version());
            // On failure the message shows only the body length, not 70000 characters.
            assertTrue(post.body().equals("POST " + uri.getAuthority() + " " + body), post.body().length() + " chars");
        }
        // A body-less GET to l2 stays HTTP/1.1, because that listener has no http2 element.
        assertEquals(HttpClient.Version.HTTP_1_1, client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ports[2] + "/echo")).build(),
                BodyHandlers.ofString()).version());
    }

    /** Two requests (one with a body and a CONTINUATION) and a PING in 7-byte pieces, to l2: the preface needs no settings. */
    @Test
    void priorKnowledgeFramesSplitAcrossReadsAreAnsweredPerStream() throws Exception {
        // One encoder serves both blocks, so its dynamic table carries over; responses are decoded
        // with a separate Decoder below.
        Encoder encoder = new Encoder(4096);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The connection starts with the client preface and an empty SETTINGS frame, and no HTTP/1
        // upgrade is sent.
        out.write(Http2MessageReader.HTTP2_CLIENT_PRI);
        out.write(frame(SETTINGS, 0, 0, new byte[0]));
        // Stream 1 asks for /nothing, which no context serves, so its answer is 404.
        out.write(frame(HEADERS, END_STREAM | END_HEADERS, 1, block(encoder, ":method", "GET", ":path", "/nothing")));
        byte[] post = block(encoder, ":method", "POST", ":path", "/echo?q", ":authority", "a");
        // Only the first 3 header bytes go in HEADERS, without END_HEADERS; the rest follows in
        // CONTINUATION, and DATA ends stream 3.
        out.write(frame(HEADERS, 0, 3, Arrays.copyOf(post, 3)));
        out.write(frame(CONTINUATION, END_HEADERS, 3, Arrays.copyOfRange(post, 3, post.length)));
        out.write(frame(DATA, END_STREAM, 3, "hello".getBytes()));
        // A PING is answered on stream 0 by a PING with the ACK flag and the same payload, which
        // the loop below waits for as "6/1:12345678".
        out.write(frame(PING, 0, 0, "12345678".getBytes()));
        try (Socket socket = new Socket("127.0.0.1", ports[2])) {
            // Writes of 7 bytes, with TCP_NODELAY and a 5 ms pause, make frames and headers arrive
            // split across several reads.
            socket.setTcpNoDelay(true);
            byte[] bytes = out.toByteArray();
            for (int i = 0; i < bytes.length; i += 7) {
                socket.getOutputStream().write(bytes, i, Math.min(7, bytes.length - i));
                Thread.sleep(5);
            }
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Decoder decoder = new Decoder(8192, 4096);
            Map<Integer, String> frames = new HashMap<>();
            // Reads until two streams have ended and stream 0 holds the PING acknowledgement.
            for (int ended = 0; ended < 2 || !frames.get(0).contains("6/1:12345678"); ) {
                // The frame length is 24 bits: one byte shifted left 16, then two bytes, so for
                // example 0x00,0x00,0x05 gives 5.
                int length = in.readUnsignedByte() << 16 | in.readUnsignedShort();
                int type = in.readUnsignedByte();
                int flags = in.readUnsignedByte();
                int stream = in.readInt();
                byte[] payload = in.readNBytes(length);
                String[] text = {new String(payload, ISO_8859_1)};
                if (type == HEADERS) {
                    // For HEADERS, the text becomes the value of the pseudo-header (the name
                    // starting with ':'), that is :status; a one-element array is used because the
                    // lambda cannot assign a local.
                    decoder.decode(new ByteArrayInputStream(payload), (n, v, s) -> text[0] = n[0] == ':' ? new String(v) : text[0]);
                    decoder.endHeaderBlock();
                }
                // Types below 2 are DATA (0) and HEADERS (1), the frames that can end a stream.
                ended += type < 2 && (flags & END_STREAM) != 0 ? 1 : 0;
                // Each stream collects " type/flags:text" in arrival order; WINDOW_UPDATE adds
                // nothing, so however many window updates arrive, the expected strings do not
                // change.
                frames.merge(stream, type == WINDOW_UPDATE ? "" : " " + type + "/" + flags + ":" + text[0], String::concat);
            }
            // Stream 0 must open with the server's SETTINGS (type 4, flags 0) and contain a
            // SETTINGS acknowledgement with an empty payload.
            assertTrue(frames.get(0).startsWith(" 4/0:") && frames.get(0).contains(" 4/1: "), frames.get(0));
            // Flags 4 on HEADERS is END_HEADERS alone, and the 404 body follows in a DATA frame
            // that ends the stream.
            assertTrue(frames.get(1).startsWith(" 1/4:404 0/1:<html>"), frames.get(1));
            // The host header comes from :authority "a", and the query "?q" does not appear in the
            // echo.
            assertEquals(" 1/4:200 0/1:POST a hello", frames.get(3));
        }
    }

    @Test
    void badSettingsHeaderGets400AndAPrefaceDifferingAfterPriIsSkipped() throws Exception {
        String upgrade = "GET / HTTP/1.1\r\nConnection: Upgrade, HTTP2-Settings\r\nUpgrade: h2c\r\nHTTP2-Settings: ";
        // The first two upgrades carry bad HTTP2-Settings values and get 400; the third starts
        // with PRI but differs after it, so it is skipped and the following GET / gets 404, since
        // no context serves /.
        String[][] cases = {{"400", upgrade + "not base64!\r\n\r\n"}, {"400", upgrade + "AAIAAAAC\r\n\r\n"},
                {"404", "PRI * HTTP/1.1\r\n\r\nXX\r\n\r\nGET / HTTP/1.1\r\nConnection: close\r\n\r\n"}};
        for (String[] c : cases) {
            // All three cases go to l1, the listener with HTTP/2 settings.
            try (Socket socket = new Socket("127.0.0.1", ports[1])) {
                socket.getOutputStream().write(c[1].getBytes(ISO_8859_1));
                assertTrue(new String(socket.getInputStream().readAllBytes(), ISO_8859_1).startsWith("HTTP/1.1 " + c[0]), c[1]);
            }
        }
    }

    /**
     * Builds a 9-byte frame header: a 24-bit length whose high byte is always 0, so payloads must
     * stay under 65536 bytes, then the type, the flags and the 32-bit stream id.
     */
    static byte[] frame(int type, int flags, int stream, byte[] payload) {
        return ByteBuffer.allocate(9 + payload.length).put((byte) 0).putShort((short) payload.length)
                .put((byte) type).put((byte) flags).putInt(stream).put(payload).array();
    }

    /**
     * fields alternates name and value; each pair is encoded without the sensitive flag, which
     * updates the encoder's dynamic table.
     */
    static byte[] block(Encoder encoder, String... fields) throws IOException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            encoder.encodeHeader(block, fields[i].getBytes(), fields[i + 1].getBytes(), false);
        }
        return block.toByteArray();
    }
}
