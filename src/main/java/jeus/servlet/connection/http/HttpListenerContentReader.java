/*
 * Turns bytes read from one listener connection into parsed messages through one of three paths: a
 * registered upgrade handler, an HTTP/2 reader, or the HTTP/1 request reader. The first data is
 * peeked for the HTTP/2 client preface, and once that check decides it is not run again. When an
 * HTTP/2 reader exists it takes every later call. The HTTP/1 path sets socket timeouts from the
 * parser state, answers Expect headers and can switch to HTTP/2 on an h2c upgrade request. Parse
 * failures become error pages written on the system thread pool.
 */
package jeus.servlet.connection.http;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.ListenerContentReader;
import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.connection.unified.http2.Http2MessageReader;
import jeus.servlet.connection.unified.http2.Http2Settings;
import jeus.servlet.connection.unified.http2.Http2WriteProcessor;
import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.engine.ExpectHeaderChecker;
import jeus.servlet.engine.descriptor.HttpConnectionDescriptor;
import jeus.servlet.http.HttpParsingPolicy;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.HttpRequestReader;
import jeus.servlet.http.HttpRequestReaderException;
import jeus.servlet.http.HttpResponse;
import jeus.servlet.http.util.HeaderUtil;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;

public class HttpListenerContentReader extends ListenerContentReader {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.listener.http");
    private static final boolean DUMP_PACKETS = Boolean.getBoolean("jeus.servlet.http.dumpBody");

    private final HttpListenerSocket socket;
    private final HttpConnectionDescriptor connectionDescriptor;
    private final Http2Settings serverSettings;
    private final Http2WriteProcessor http2WriteProcessor;
    /**
     * Decides HTTP/1 versus HTTP/2 from the first bytes. It stays unchecked, and is rerun on each
     * call, while too few bytes have arrived.
     */
    private Http2Checker http2Checker;
    /**
     * Null until the preface or an h2c upgrade selects HTTP/2. Once set, every later call is
     * passed to it and the HTTP/1 reader is no longer used.
     */
    private Http2MessageReader http2MessageReader;
    private HttpRequestReader requestReader;

    public HttpListenerContentReader(NIOStreamHandler streamHandler, JeusListener jeusListener) {
        super(streamHandler, jeusListener);
        this.socket = (HttpListenerSocket) streamHandler.getSocket();
        this.connectionDescriptor = (HttpConnectionDescriptor) jeusListener.getConnectionDescriptor();
        this.serverSettings = ((HttpListener) jeusListener).getHttp2Settings();
        this.http2WriteProcessor = ((HttpListener) jeusListener).getHttp2WriteProcessor();
        http2Checker = new Http2Checker();
        // Limits on header count, header size, query string size and post size come from the
        // connection descriptor, so the reader enforces them while parsing.
        HttpParsingPolicy policy = new HttpParsingPolicy.Builder()
                .maxHeaderCount(connectionDescriptor.getMaxHeaderCount())
                .maxHeaderSize(connectionDescriptor.getMaxHeaderSize())
                .maxQueryStringSize(connectionDescriptor.getMaxQueryStringSize())
                .maxPostSize(connectionDescriptor.getMaxPostSize())
                .build();
        requestReader = new HttpRequestReader(policy);
    }

    @Override
    public boolean hasOwnBuffer() {
        return false;
    }

    /**
     * Called with the buffer in fill mode. It returns an underflow result when more bytes are
     * needed, or a done result carrying a parsed message. It returns null when the input was fully
     * handled here, as with an interim response, an error page or a switch to HTTP/2.
     */
    public Object parseMessage(Buffer readBuffer) throws Throwable {
        if (logger.isLoggable(JeusMessage_WebContainer0._1601_LEVEL)) {
            logger.log(JeusMessage_WebContainer0._1601_LEVEL, JeusMessage_WebContainer0._1601, streamHandler);
        }

        // A registered upgrade handler takes all bytes and bypasses HTTP detection and parsing.
        UpgradeHandler upgradeHandler = socket.getUpgradeHandler();
        if (upgradeHandler != null) {
            ParseResult result = upgradeHandler.process(readBuffer);
            // position() > 0 means unread bytes remain in the fill-mode buffer. When the handler
            // produced a message or returned null, the selector is asked to process those bytes
            // again rather than wait for new network data.
            if (readBuffer.position() > 0 && (result == null || result.getMessage() != null)) {
                // 여기서 명시적으로 수신 버퍼에 남은 데이터가 있을 경우 후처리를 하도록 한다.
                streamHandler.notifySelectorAboutPendingRead();
            }
            return result;
        }

        if (!http2Checker.isChecked()) {
            try {
                // The mark lets the checker read ahead and the buffer be rewound, so peeked bytes
                // are not lost for the HTTP/1 reader.
                readBuffer.flip();
                readBuffer.mark();
                ParseResult result = http2Checker.process(readBuffer);
                // Example: if only "PR" has arrived, the checker asks for one more byte, and the
                // rewind keeps those two bytes unread for the next call.
                if (result.getResult() == ParseResult.Result.UNDERFLOW) {
                    readBuffer.reset(); // 원래 상태로...
                    return result;
                }
                Http2Checker.Result checkResult = (Http2Checker.Result) result.getMessage();
                // For HTTP2 the preface bytes stay consumed, so the HTTP/2 reader starts right
                // after them.
                if (checkResult == Http2Checker.Result.HTTP2) {
                    http2MessageReader = new Http2MessageReader(serverSettings, streamHandler, socket, http2WriteProcessor);
                } else {
                    // For HTTP/1, or a preface that does not match, the first bytes were only
                    // peeked. Rewinding lets the request reader see the request line from its
                    // first byte and reject a bad one.
                    readBuffer.reset(); // 원래 상태로...
                }
            } finally {
                // Runs on every branch, including underflow. It returns the buffer to fill mode
                // before the next read or the HTTP/2 reader.
                readBuffer.compact();
            }
        }
        if (http2MessageReader != null) {
            return http2MessageReader.process(readBuffer);
        }

        try {
            // The compact above left the buffer in fill mode, so it must be flipped again for the
            // request reader.
            readBuffer.flip();

            ParseResult result = requestReader.process(readBuffer);

            // The reader's state after this call picks the timeout that applies while waiting for
            // more data.
            HttpRequestReader.State state= requestReader.getState();
            // In IDLE the socket is marked at end of input and read interest is dropped, so the
            // selector stops delivering reads for this connection.
            if (state == HttpRequestReader.State.IDLE) {
                socket.eof();
                streamHandler.removeEventOp(SelectionKey.OP_READ);
            } else if (state == HttpRequestReader.State.REQUEST_LINE || state == HttpRequestReader.State.HEADER) {
                // Header phases use the plain read timeout with the header timeout handler.
                socket.setIdleTimeout(connectionDescriptor.getReadTimeout());
                socket.setTimeoutHandler(HttpTimeoutHandler.READ_HEADER.getInstance());
            } else if (state == HttpRequestReader.State.BODY || state == HttpRequestReader.State.FIRST_BODY ||
                    state == HttpRequestReader.State.CHUNKED_BODY) {
                // Body phases, whether fixed-length or chunked, use the separate post-data
                // timeout.
                socket.setIdleTimeout(connectionDescriptor.getPostdataReadTimeout());
                socket.setTimeoutHandler(HttpTimeoutHandler.READ_BODY.getInstance());
            } else if (state == HttpRequestReader.State.TRAILER) {
                socket.setIdleTimeout(connectionDescriptor.getReadTimeout());
                socket.setTimeoutHandler(HttpTimeoutHandler.READ_HEADER.getInstance());
                // TRAILER keeps the header timeout but, like IDLE, also marks the socket at end of
                // input. Unlike IDLE, read interest is left on.
                socket.eof();
            }

            // The underflow return comes after the timeout update, so the wait for more bytes runs
            // under the timeout just chosen.
            if (result.getResult() == ParseResult.Result.UNDERFLOW) {
                return result;
            }
            else {
                Object message = result.getMessage();
                if (message instanceof HttpRequest) {
                    HttpRequest httpRequest = (HttpRequest) message;

                    ExpectHeaderChecker expectHeaderChecker = requestReader.getExpectHeaderChecker();
                    // Expect handling is skipped for an h2c upgrade request, which goes on to the
                    // HTTP/2 switch below instead.
                    if (expectHeaderChecker != null
                            && expectHeaderChecker.isExpectHeaderExisted()
                            && !upgradeHeaderCheck(httpRequest)) {
                        // Expect header event핸들러 호출
                        if (expectHeaderChecker.needToSend100()) {
                            // 헤더만 먼저받고 바디받을 준비를 한다.
                            streamHandler.write(jeusListener.getWebContainerManager().get100ContinueByteArray());
                            if (logger.isLoggable(JeusMessage_WebContainer0._1621_LEVEL)) {
                                logger.log(JeusMessage_WebContainer0._1621_LEVEL, JeusMessage_WebContainer0._1621,
                                        httpRequest.hashCode());
                            }
                            expectHeaderChecker.sendIntermediateResponse(true); // 중간 응답을 보냈다는 설정을 한다.
                            // Returning null hands no message on, and the request reader is not
                            // reset, so the body that follows continues the same request.
                            return null;
                        } else if (expectHeaderChecker.needToSend417()) {
                            // 417 is written for any Expect value other than 100-continue. The
                            // reader is then reset, discarding the partly read request.
                            streamHandler.write(new HttpResponse(417).serialize(null));
                            requestReader.reset();
                            return null;
                        }
                    }
                    if (httpRequest.getBodyBuffer() != null) {
                        socket.setBodyBuffer(httpRequest.getBodyBuffer());
                    }
                    // An HTTP/2 upgrade is tried only when the listener has HTTP/2 settings.
                    if (serverSettings != null) {
                        if (upgradeHeaderCheck(httpRequest)) {
                            http2MessageReader = new Http2MessageReader(serverSettings, streamHandler, socket, http2WriteProcessor);
                            ErrorCodeAndMessage errorCodeAndMessage = http2MessageReader.parseHttp2SettingsHeader(
                                    httpRequest.getHeader("HTTP2-Settings"));
                            // A bad HTTP2-Settings value queues an error page with the returned
                            // code, but the upgrade below still starts.
                            if (errorCodeAndMessage.getCode() > 0) {
                                ManagedThreadPool threadPool = ManagedThreadPoolFactory.getSystemThreadPool();
                                threadPool.submit(new ErrorPageWriteTask(streamHandler, errorCodeAndMessage.getCode(), errorCodeAndMessage.getMessage()));
                            }
                            http2MessageReader.startWithUpradeRequest(httpRequest);
                            // The upgrade request now belongs to the HTTP/2 reader, and nothing is
                            // returned to the HTTP/1 pipeline.
                            return null;
                        }
                    }
                }
                // doneAndBusy wraps requests and any other message the reader returned.
                return ParseResult.doneAndBusy(message);
            }
        } catch (HttpRequestReaderException e) {
            // Reader errors carry their own HTTP status code. The error page is written on the
            // system thread pool, not on this thread.
            ManagedThreadPool threadPool = ManagedThreadPoolFactory.getSystemThreadPool();
            threadPool.submit(new ErrorPageWriteTask(streamHandler, e.getErrorCode(), e.getMessage()));
            return null;
        } catch (Exception e) {
            // Any other exception is answered with status 500 and its message.
            ManagedThreadPool threadPool = ManagedThreadPoolFactory.getSystemThreadPool();
            threadPool.submit(new ErrorPageWriteTask(streamHandler, 500, e.getMessage()));
            return null;
        } finally {
            // Compacting in finally keeps unread bytes, such as a pipelined next request, across
            // success, underflow and errors.
            readBuffer.compact();
        }
    }

    /**
     * True only for an h2c upgrade: Connection lists both upgrade and http2-settings, Upgrade
     * starts with "h2c", and exactly one HTTP2-Settings header is present. For example, two
     * HTTP2-Settings headers give false and the request stays HTTP/1.
     */
    private boolean upgradeHeaderCheck(HttpRequest httpRequest) throws IOException {
        Set<String> connectionValues = HeaderUtil.getHeaderValueSet(httpRequest.getHeaderList("Connection"), true);
        if (connectionValues.contains("upgrade") && connectionValues.contains("http2-settings")) {
            String upgrade = httpRequest.getHeader("Upgrade");
            if (upgrade != null && upgrade.startsWith("h2c")) { // 일단 OPEN되어있지 않은 방식의 업그레이드는 처리하지 않는다.
                List<String> headers = httpRequest.getHeaderList("HTTP2-Settings");
                if (headers.size() == 1) {
                    if (logger.isLoggable(JeusMessage_WebContainer0._1900_LEVEL)) {
                        logger.log(JeusMessage_WebContainer0._1900_LEVEL, JeusMessage_WebContainer0._1900,
                                socket.hashCode());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads three bytes first and decides HTTP/1 on any mismatch with "PRI", without waiting for
     * the full preface. Only a "PRI" start is compared against the whole client preface.
     */
    private static class Http2Checker {
        enum Result {
            HTTP2,
            HTTP1,
            ERROR
        }
        private final byte[] pri = "PRI".getBytes();
        /**
         * Scratch copy of the incoming bytes, sized to the full client preface.
         */
        private byte[] preface = new byte[Http2MessageReader.HTTP2_CLIENT_PRI.length];

        /**
         * Set on any decision and left false on underflow, so the check reruns once more data
         * arrives.
         */
        private boolean checked;

        public ParseResult process(Buffer buffer) {
            int remaining = buffer.remaining();
            // Example: with 2 bytes available the result asks for 3 - 2 = 1 more byte, and nothing
            // is consumed.
            if (remaining < pri.length) {
                return ParseResult.underflow(pri.length - remaining);
            }
            buffer.get(preface, 0, pri.length);
            // A request starting with "GET" differs at the first byte, so HTTP1 is returned after
            // reading three bytes.
            if (!arrayEquals(preface, pri, pri.length)) {
                checked = true;
                return ParseResult.done(Result.HTTP1);
            }
            // remaining still counts the three bytes just read, so the shortfall is measured
            // against the full preface length.
            if (remaining < preface.length) {
                return ParseResult.underflow(preface.length - remaining);
            }
            buffer.get(preface, pri.length, preface.length - pri.length);
            // A "PRI" start that is not the exact preface yields ERROR. The caller handles ERROR
            // like HTTP/1, by rewinding.
            if (!Arrays.equals(preface, Http2MessageReader.HTTP2_CLIENT_PRI)) {
                checked = true;
                return ParseResult.done(Result.ERROR);
            }
            checked = true;
            return ParseResult.done(Result.HTTP2);
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * Compares only the first length bytes, since preface is longer than pri.
         */
        private boolean arrayEquals(byte[] a, byte[] b, int length) {
            for (int i = 0; i < length; i++) {
                if (a[i] != b[i]) {
                    return false;
                }
            }
            return true;
        }
    }
}
