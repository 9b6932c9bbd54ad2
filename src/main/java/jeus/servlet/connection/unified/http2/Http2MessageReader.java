package jeus.servlet.connection.unified.http2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.engine.ErrorCodeAndMessage;
import jeus.servlet.http.HttpRequest;

/** HTTP/2 is its own issue: until then a connection opening with the preface is closed, and no listener takes h2c upgrades. */
public class Http2MessageReader {
    public static final byte[] HTTP2_CLIENT_PRI = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    public Http2MessageReader(Http2Settings settings, NIOStreamHandler streamHandler, Object socket, Http2WriteProcessor writeProcessor) {
    }

    public Object process(Buffer buffer) throws IOException {
        throw new IOException("HTTP/2 is not supported yet");
    }

    public ErrorCodeAndMessage parseHttp2SettingsHeader(String headerValue) {
        throw new UnsupportedOperationException("HTTP/2 is not supported yet");
    }

    public void startWithUpradeRequest(HttpRequest request) {
        throw new UnsupportedOperationException("HTTP/2 is not supported yet");
    }
}
