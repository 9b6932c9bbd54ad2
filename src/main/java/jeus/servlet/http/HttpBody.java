package jeus.servlet.http;

import jeus.io.buffer.Buffer;

/** A part of a Content-Length request body. */
public class HttpBody implements HttpMessage {
    private final Buffer buffer;

    public HttpBody(Buffer buffer) {
        this.buffer = buffer;
    }

    public Buffer getBuffer() {
        return buffer;
    }
}
