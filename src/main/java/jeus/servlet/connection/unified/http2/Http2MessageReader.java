/*
 * Runs HTTP/2 on one connection. The reader feeds the connection's buffer to process, which parses
 * the client preface and the frames and keeps the header-block, stream-table and flow-control
 * state across calls. A complete request header block becomes an Http2Stream that process returns
 * so the listener can dispatch it to the worker pool. On an h2c upgrade, stream 1 comes instead
 * from the HTTP/1 request passed to startWithUpradeRequest, and its remaining body is read before
 * the preface. Workers answer through writeResponse, which turns HTTP/1 response bytes into
 * HEADERS and DATA frames and waits in reserveWindow for send window; WINDOW_UPDATE and SETTINGS
 * frames on the reading side enlarge the windows and notify the waiters.
 */
package jeus.servlet.connection.unified.http2;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.twitter.hpack.Decoder;
import com.twitter.hpack.Encoder;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.http.HttpListenerSocket;
import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.http.CaseInsensitiveHeaderNameMap;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.RequestLine;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.util.ByteString;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * The HTTP/2 side of one connection (RFC 9113): reads its frames, hands each stream's request to
 * the listener as a socket of its own, and writes the responses back on their streams. Any error
 * ends the whole connection with GOAWAY.
 */
public class Http2MessageReader {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");
    public static final byte[] HTTP2_CLIENT_PRI = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(ISO_8859_1);

    /**
     * Frame type codes, as carried in byte 3 of the frame header.
     */
    static final int DATA = 0, HEADERS = 1, RST_STREAM = 3, SETTINGS = 4, PUSH_PROMISE = 5, PING = 6, GOAWAY = 7,
            WINDOW_UPDATE = 8, CONTINUATION = 9;
    /**
     * Flag bits from byte 4 of the frame header; END_STREAM and ACK share bit 0x1 and are told
     * apart by the frame type.
     */
    static final int END_STREAM = 0x1, ACK = 0x1, END_HEADERS = 0x4, PADDED = 0x8, PRIORITY = 0x20;
    /**
     * Error codes written in GOAWAY and RST_STREAM frames.
     */
    static final int PROTOCOL_ERROR = 1, INTERNAL_ERROR = 2, FLOW_CONTROL_ERROR = 3, FRAME_SIZE_ERROR = 6,
            REFUSED_STREAM = 7, COMPRESSION_ERROR = 9;
    private static final byte[] SWITCHING_PROTOCOLS =
            "HTTP/1.1 101 Switching Protocols\r\nConnection: Upgrade\r\nUpgrade: h2c\r\n\r\n".getBytes(ISO_8859_1);
    /** Fields of an HTTP/1 connection, which an HTTP/2 response may not carry. */
    private static final Set<String> CONNECTION_HEADERS = Set.of("connection", "keep-alive", "proxy-connection",
            "transfer-encoding", "upgrade");

    private final Http2Settings serverSettings;
    private final Http2Settings clientSettings = new Http2Settings();
    private final NIOStreamHandler streamHandler;
    private final HttpListenerSocket socket;
    private final Http2WriteProcessor writeProcessor;
    private final Decoder decoder;
    /** Without a dynamic table, header blocks may go out in any order. */
    private final Encoder encoder = new Encoder(0);
    /**
     * Maps a stream id to its stream while the stream's request is being read or its response has
     * not been written; writeResponse removes the stream at the end.
     */
    private final Map<Integer, Http2Stream> streams = new ConcurrentHashMap<>();
    private boolean settingsSent;
    /**
     * Starts true, so process does not look for the preface; only startWithUpradeRequest sets it
     * false to make process expect the preface.
     */
    private boolean prefaceRead = true;
    private boolean upgradeRefused;
    /**
     * The highest client stream id seen so far: each new stream must be above it, and GOAWAY sends
     * it as the last stream id.
     */
    private int lastStreamId;
    /** Body bytes of the upgrade request still to come, before the preface. */
    private long upgradeBodyLeft;
    private Http2Stream upgradeStream;
    /** Guarded by this, as are the streams' send windows. */
    private long connectionWindow = 65535;
    /**
     * Non-null while a header block spread over HEADERS and CONTINUATION frames is being collected
     * for headerStreamId.
     */
    private ByteArrayOutputStream headerBlock;
    private int headerStreamId;
    private boolean headerEndStream;
    /**
     * A stream ready to be handed out; process returns it before reading any further bytes.
     */
    private Http2Stream dispatch;

    /** settings null: the protocol's initial values (a listener without HTTP/2 settings met by the preface). */
    public Http2MessageReader(Http2Settings settings, NIOStreamHandler streamHandler, HttpListenerSocket socket,
                              Http2WriteProcessor writeProcessor) {
        this.serverSettings = settings == null ? new Http2Settings() : settings;
        this.streamHandler = streamHandler;
        this.socket = socket;
        this.writeProcessor = writeProcessor;
        // The decoder's limits follow this side's announced maximum header list size and header
        // table size.
        decoder = new Decoder(serverSettings.get(Http2Settings.MAX_HEADER_LIST_SIZE),
                serverSettings.get(Http2Settings.HEADER_TABLE_SIZE));
        // an idle connection ends once no stream is being answered
        streamHandler.setTimeoutHandler(handler -> {
            // While any stream is open, an idle timeout does nothing, so a slow response does not
            // cut the connection.
            if (streams.isEmpty()) {
                goAway(0);
            }
        });
    }

    /** An HTTP2-Settings header that is not base64url-encoded settings gets 400 and no upgrade. */
    public ErrorCodeAndMessage parseHttp2SettingsHeader(String headerValue) {
        try {
            // apply returns 0 when the payload is accepted; any other result, like a value that is
            // not base64url, refuses the upgrade.
            if (clientSettings.apply(Base64.getUrlDecoder().decode(headerValue)) == 0) {
                return new ErrorCodeAndMessage(0, null);
            }
        } catch (IllegalArgumentException e) {
            // not base64url
        }
        // Makes startWithUpradeRequest do nothing, so the request stays HTTP/1.
        upgradeRefused = true;
        return new ErrorCodeAndMessage(400, JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1901, headerValue));
    }

    /** Answers 101, then goes on in HTTP/2 with the upgrade request as stream 1; its body (Content-Length) comes first. */
    public void startWithUpradeRequest(HttpRequest request) throws IOException {
        if (upgradeRefused) {
            return;
        }
        streamHandler.write(SWITCHING_PROTOCOLS);
        writeSettings();
        // After the 101 response the client must still send the preface, which process then
        // expects.
        prefaceRead = false;
        // The upgrade request is stream 1, so the client's own streams must use ids of 3 or above.
        lastStreamId = 1;
        Buffer body = request.getBodyBuffer();
        byte[] first = new byte[body == null ? 0 : body.remaining()];
        if (body != null) {
            body.get(first, 0, first.length);
        }
        // For example, Content-Length 100 with 40 body bytes already buffered leaves 60, which
        // process reads before the preface; a negative Content-Length counts as 0, so the stream's
        // input ends at once.
        upgradeBodyLeft = Math.max(request.getContentLength(), 0) - first.length;
        upgradeStream = newStream(1, request, false);
        upgradeStream.addData(first, upgradeBodyLeft <= 0);
        // The next call to process returns this stream before reading any frame.
        dispatch = upgradeStream;
        // Has the selector read the connection again, now feeding its bytes to process.
        socket.returnToContainer();
    }

    /**
     * Takes the buffer in fill mode and leaves it so, with an incomplete frame at its front. Gives
     * doneAndBusy with a stream whose request headers are complete, else underflow; null when the
     * connection ended.
     */
    public Object process(Buffer buffer) throws IOException {
        // The buffer arrives in fill mode, and flip makes its bytes readable. The compact in
        // finally moves any incomplete frame to the front and restores fill mode, even when an
        // exception escapes.
        buffer.flip();
        try {
            // On a connection that began with the preface, the server's SETTINGS frame goes out on
            // the first call.
            if (!settingsSent) {
                writeSettings();
            }
            while (streamHandler.isOpen()) {
                if (dispatch != null) {
                    Http2Stream stream = dispatch;
                    dispatch = null;
                    // At most one stream is handed out per call; the rest of the buffer waits for
                    // the next call.
                    return ParseResult.doneAndBusy(stream);
                }
                int remaining = buffer.remaining();
                if (upgradeBodyLeft > 0) {
                    byte[] bytes = new byte[(int) Math.min(remaining, upgradeBodyLeft)];
                    buffer.get(bytes, 0, bytes.length);
                    upgradeBodyLeft -= bytes.length;
                    upgradeStream.addData(bytes, upgradeBodyLeft == 0);
                    if (upgradeBodyLeft > 0) {
                        // underflow(1): any further byte lets the upgrade body go on.
                        return ParseResult.underflow(1);
                    }
                    continue;
                }
                if (!prefaceRead) {
                    if (remaining < HTTP2_CLIENT_PRI.length) {
                        // Asks for exactly the missing preface bytes: with the 24-byte preface and
                        // 10 bytes buffered, this gives underflow(14).
                        return ParseResult.underflow(HTTP2_CLIENT_PRI.length - remaining);
                    }
                    byte[] preface = new byte[HTTP2_CLIENT_PRI.length];
                    buffer.get(preface, 0, preface.length);
                    if (!Arrays.equals(preface, HTTP2_CLIENT_PRI)) {
                        return goAway(PROTOCOL_ERROR);
                    }
                    prefaceRead = true;
                    continue;
                }
                if (remaining < 9) {
                    // A frame header is 9 bytes: a 24-bit length, the type, the flags and a 31-bit
                    // stream id.
                    return ParseResult.underflow(9 - remaining);
                }
                int start = buffer.position();
                // Reads the length without moving the position, so an incomplete frame stays whole
                // in the buffer.
                int length = (buffer.get(start) & 0xff) << 16 | (buffer.get(start + 1) & 0xff) << 8 | buffer.get(start + 2) & 0xff;
                // Checked before waiting for the payload, so an oversized frame is refused without
                // buffering it.
                if (length > serverSettings.get(Http2Settings.MAX_FRAME_SIZE)) {
                    return goAway(FRAME_SIZE_ERROR);
                }
                if (remaining < 9 + length) {
                    // For example, a 100-byte payload with 50 bytes buffered gives underflow(59).
                    return ParseResult.underflow(9 + length - remaining);
                }
                byte[] header = new byte[9];
                byte[] payload = new byte[length];
                buffer.get(header, 0, 9);
                buffer.get(payload, 0, length);
                // The top bit of the stream id is reserved and masked off.
                int error = frame(header[3] & 0xff, header[4] & 0xff, getInt(header, 5) & 0x7fffffff, payload);
                if (error > 0) {
                    return goAway(error);
                }
            }
            // Reached only when the connection has been closed, for example after a GOAWAY frame
            // from the client.
            return null;
        } finally {
            buffer.compact();
        }
    }

    /** Acts on one frame; returns the error code that ends the connection (0: none). */
    private int frame(int type, int flags, int streamId, byte[] payload) throws IOException {
        // While a header block is open, only CONTINUATION frames of the same stream may follow.
        if (headerBlock != null && (type != CONTINUATION || streamId != headerStreamId)) {
            return PROTOCOL_ERROR;
        }
        switch (type) {
            case DATA:
            case HEADERS: {
                // With PADDED, byte 0 is the pad length, which is dropped from the end; a HEADERS
                // frame with PRIORITY carries 5 more leading bytes. For example, a 20-byte padded
                // HEADERS payload with pad 3 and PRIORITY keeps bytes 6 to 16.
                int offset = (flags & PADDED) != 0 ? 1 : 0;
                int end = payload.length - (offset == 1 ? payload[0] & 0xff : 0);
                offset += type == HEADERS && (flags & PRIORITY) != 0 ? 5 : 0;
                // Stream 0 cannot carry DATA or HEADERS, and padding longer than the payload is an
                // error.
                if (streamId == 0 || end < offset) {
                    return PROTOCOL_ERROR;
                }
                if (type == DATA) {
                    // Flow control counts the whole payload length, padding included.
                    return data(streamId, Arrays.copyOfRange(payload, offset, end), payload.length, (flags & END_STREAM) != 0);
                }
                headerBlock = new ByteArrayOutputStream();
                headerStreamId = streamId;
                headerEndStream = (flags & END_STREAM) != 0;
                headerBlock.write(payload, offset, end - offset);
                return (flags & END_HEADERS) != 0 ? headersDone() : 0;
            }
            case CONTINUATION:
                if (headerBlock == null) {
                    return PROTOCOL_ERROR;
                }
                headerBlock.write(payload, 0, payload.length);
                return (flags & END_HEADERS) != 0 ? headersDone() : 0;
            case RST_STREAM: {
                Http2Stream stream = streams.remove(streamId);
                if (stream != null) {
                    // Marks the stream as reset, so a response already being written stops in
                    // reserveWindow and one not yet started is never written.
                    stream.reset = true;
                }
                return 0;
            }
            case SETTINGS: {
                if ((flags & ACK) != 0) {
                    return 0;
                }
                int error;
                synchronized (this) {
                    // A new INITIAL_WINDOW_SIZE changes every open stream's window by the
                    // difference: going from 65535 to 131071 adds 65536 to each. The notify wakes
                    // writers waiting for window.
                    int before = clientSettings.get(Http2Settings.INITIAL_WINDOW_SIZE);
                    error = clientSettings.apply(payload);
                    for (Http2Stream stream : streams.values()) {
                        stream.sendWindow += clientSettings.get(Http2Settings.INITIAL_WINDOW_SIZE) - before;
                    }
                    notifyAll();
                }
                if (error == 0) {
                    // The ACK goes out only when the settings were accepted; otherwise the
                    // returned error ends the connection.
                    writeProcessor.writeFrame(streamHandler, SETTINGS, ACK, 0, payload, 0, 0);
                }
                return error;
            }
            case PUSH_PROMISE:
                return PROTOCOL_ERROR;
            case PING:
                if ((flags & ACK) == 0) {
                    // A PING is answered with the same payload and the ACK flag; a PING that is
                    // itself an ACK gets no answer.
                    writeProcessor.writeFrame(streamHandler, PING, ACK, 0, payload, 0, payload.length);
                }
                return 0;
            case GOAWAY:
                streamHandler.close();
                return 0;
            case WINDOW_UPDATE:
                // The top bit of the increment is reserved and masked off.
                return windowUpdate(streamId, getInt(payload, 0) & 0x7fffffff);
            default:
                // PRIORITY and frame types this side does not know are ignored
                return 0;
        }
    }

    /** Request body bytes; the window they took is given back at once. */
    private int data(int streamId, byte[] bytes, int frameLength, boolean end) throws IOException {
        Http2Stream stream = streams.get(streamId);
        if (stream != null) {
            stream.addData(bytes, end);
        }
        // A frame with an empty payload used no window, so there is nothing to give back.
        if (frameLength > 0) {
            byte[] increment = int32(frameLength);
            writeProcessor.writeFrame(streamHandler, WINDOW_UPDATE, 0, 0, increment, 0, 4);
            // The connection window is always given back; the stream window is not given back if
            // the stream is unknown or its input has ended.
            if (stream != null && !end) {
                writeProcessor.writeFrame(streamHandler, WINDOW_UPDATE, 0, streamId, increment, 0, 4);
            }
        }
        return 0;
    }

    /** A complete header block: a new stream's request (dispatched), or the trailer of an open one. */
    private int headersDone() throws IOException {
        byte[] block = headerBlock.toByteArray();
        headerBlock = null;
        CaseInsensitiveHeaderNameMap<ByteString> headers = new CaseInsensitiveHeaderNameMap<>();
        Map<String, String> pseudo = new HashMap<>();
        try {
            decoder.decode(new ByteArrayInputStream(block), (name, value, sensitive) -> {
                String text = new String(value, ISO_8859_1);
                if (name.length > 0 && name[0] == ':') {
                    pseudo.put(new String(name, ISO_8859_1), text);
                } else {
                    headers.add(new String(name, ISO_8859_1), new ByteString(text));
                }
            });
        } catch (IOException e) {
            return COMPRESSION_ERROR;
        }
        // A true result from the decoder at the end of the block also ends the connection.
        if (decoder.endHeaderBlock()) {
            return PROTOCOL_ERROR;
        }
        Http2Stream stream = streams.get(headerStreamId);
        if (stream != null) {
            // A second header block on a known stream ends that stream's input; its fields are not
            // kept.
            stream.addData(null, true);
            return 0;
        }
        String method = pseudo.get(":method");
        String path = pseudo.get(":path");
        // Client stream ids must be odd and must rise with each new stream.
        if (headerStreamId <= lastStreamId || (headerStreamId & 1) == 0 || method == null || path == null) {
            return PROTOCOL_ERROR;
        }
        // Raised even when the stream is then refused, so that id cannot be used again.
        lastStreamId = headerStreamId;
        // Past the announced limit, only this stream is refused and the connection goes on.
        if (streams.size() >= serverSettings.get(Http2Settings.MAX_CONCURRENT_STREAMS)) {
            writeProcessor.writeFrame(streamHandler, RST_STREAM, 0, headerStreamId, int32(REFUSED_STREAM), 0, 4);
            return 0;
        }
        // :authority fills in Host only when the request has no Host header.
        if (pseudo.containsKey(":authority") && !headers.containsKey("host")) {
            headers.add("host", new ByteString(pseudo.get(":authority")));
        }
        // For example, a ":path" of "/a?b=1" gives the path "/a" and the query "b=1".
        int query = path.indexOf('?');
        RequestLine line = new RequestLine(method, query < 0 ? path : path.substring(0, query),
                query < 0 ? null : path.substring(query + 1), "HTTP/2.0");
        // If the HEADERS frame carried END_STREAM, the stream's input has already ended.
        dispatch = newStream(headerStreamId, new HttpRequest(line, headers), headerEndStream);
        return 0;
    }

    private synchronized int windowUpdate(int streamId, int increment) {
        if (increment == 0) {
            return PROTOCOL_ERROR;
        }
        Http2Stream stream = streams.get(streamId);
        if (streamId == 0) {
            connectionWindow += increment;
        } else if (stream != null) {
            stream.sendWindow += increment;
        }
        notifyAll();
        // The windows are kept as long values, so going past 2^31-1 can be detected and answered
        // with FLOW_CONTROL_ERROR.
        return connectionWindow > Integer.MAX_VALUE || stream != null && stream.sendWindow > Integer.MAX_VALUE
                ? FLOW_CONTROL_ERROR : 0;
    }

    private Http2Stream newStream(int id, HttpRequest request, boolean inputEnded) {
        Http2Stream stream;
        // The stream reads its initial send window under the same lock that SETTINGS changes take.
        synchronized (this) {
            stream = new Http2Stream(id, this, socket, request, clientSettings.get(Http2Settings.INITIAL_WINDOW_SIZE), inputEnded);
        }
        streams.put(id, stream);
        return stream;
    }

    boolean isOpen() {
        return streamHandler.isOpen();
    }

    /**
     * On the worker that processed the stream: the HTTP/1 response it wrote (status line, headers,
     * body) goes out as HEADERS and DATA frames, as far as the client's windows let them.
     */
    void writeResponse(Http2Stream stream, byte[] response) {
        try {
            // Finds the end of the header section; without it, the response is refused with
            // RST_STREAM INTERNAL_ERROR.
            int head = indexOf(response, "\r\n\r\n".getBytes(ISO_8859_1));
            if (stream.reset) {
                return;
            }
            if (head < 0) {
                writeProcessor.writeFrame(streamHandler, RST_STREAM, 0, stream.id, int32(INTERNAL_ERROR), 0, 4);
                return;
            }
            String[] lines = new String(response, 0, head, ISO_8859_1).split("\r\n");
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            // The workers of all streams share the encoder, so encoding is serialized.
            synchronized (encoder) {
                // The status is characters 9 to 11 of the status line: "HTTP/1.1 200 OK" gives
                // "200".
                encoder.encodeHeader(block, ":status".getBytes(ISO_8859_1), lines[0].substring(9, 12).getBytes(ISO_8859_1), false);
                for (int i = 1; i < lines.length; i++) {
                    int colon = lines[i].indexOf(':');
                    String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    // Connection-specific fields are left out, since HTTP/2 does not allow them.
                    if (!CONNECTION_HEADERS.contains(name)) {
                        encoder.encodeHeader(block, name.getBytes(ISO_8859_1),
                                lines[i].substring(colon + 1).trim().getBytes(ISO_8859_1), false);
                    }
                }
            }
            int offset = head + 4;
            int maxFrameSize = clientSettings.get(Http2Settings.MAX_FRAME_SIZE);
            // HEADERS carries END_STREAM when the response has no body.
            writeProcessor.writeHeaders(streamHandler, stream.id, block.toByteArray(), offset == response.length, maxFrameSize);
            while (offset < response.length) {
                // Each DATA frame is no larger than the client's maximum frame size or the free
                // windows.
                int length = reserveWindow(stream, Math.min(response.length - offset, maxFrameSize));
                if (length < 0) {
                    // The stream was reset or the connection closed, so the rest of the body is
                    // dropped.
                    break;
                }
                writeProcessor.writeFrame(streamHandler, DATA, offset + length == response.length ? END_STREAM : 0,
                        stream.id, response, offset, length);
                offset += length;
            }
        } catch (IOException e) {
            // the connection is gone: nothing to answer on
        } finally {
            // Once the stream is removed it no longer holds off the idle timeout, so an idle
            // connection can then be closed.
            streams.remove(stream.id);
        }
    }

    /** Takes up to wanted bytes of the connection's and the stream's windows, waiting for some; -1: the stream ended. */
    private synchronized int reserveWindow(Http2Stream stream, int wanted) throws InterruptedIOException {
        while (!stream.reset && isOpen()) {
            // Both windows must be positive; a window made negative by a smaller
            // INITIAL_WINDOW_SIZE blocks until updates lift it.
            if (connectionWindow > 0 && stream.sendWindow > 0) {
                int length = (int) Math.min(wanted, Math.min(connectionWindow, stream.sendWindow));
                connectionWindow -= length;
                stream.sendWindow -= length;
                return length;
            }
            try {
                // The timed wait re-checks reset and close, since those need not notify.
                wait(200);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        return -1;
    }

    private void writeSettings() throws IOException {
        byte[] payload = serverSettings.toPayload();
        writeProcessor.writeFrame(streamHandler, SETTINGS, 0, 0, payload, 0, payload.length);
        settingsSent = true;
    }

    /** Ends the connection: GOAWAY with the error code, then close. */
    private Object goAway(int code) {
        if (code != 0 && logger.isLoggable(JeusMessage_WebContainer0._1902_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1902_LEVEL, JeusMessage_WebContainer0._1902, streamHandler, code);
        }
        try {
            // The payload is the last stream id followed by the error code, 4 bytes each.
            writeProcessor.writeFrame(streamHandler, GOAWAY, 0, 0,
                    ByteBuffer.allocate(8).putInt(lastStreamId).putInt(code).array(), 0, 8);
        } catch (IOException e) {
            // already gone
        } finally {
            // The connection closes even when GOAWAY cannot be written.
            streamHandler.close();
        }
        // null is what process returns for an ended connection.
        return null;
    }

    static int getInt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes).getInt(offset);
    }

    private static byte[] int32(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    private static int indexOf(byte[] bytes, byte[] part) {
        // A linear search for the first occurrence of part; gives -1 when part is absent.
        for (int i = 0; i + part.length <= bytes.length; i++) {
            if (Arrays.equals(bytes, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }
}
