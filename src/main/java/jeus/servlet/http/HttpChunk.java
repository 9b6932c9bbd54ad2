package jeus.servlet.http;

import jeus.io.buffer.Buffer;

/** Data of a chunked request body; no data (size 0) is the last chunk. */
public class HttpChunk implements HttpMessage {
    private final Buffer buffer;

    public HttpChunk(Buffer buffer) {
        this.buffer = buffer;
    }

    public int size() {
        return buffer == null ? 0 : buffer.remaining();
    }

    public Buffer getBuffer() {
        return buffer;
    }
}
