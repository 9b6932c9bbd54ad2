package jeus.servlet.connection.http;

import jeus.io.impl.nio.handler.NIOStreamHandler;

/** What ends an HTTP connection whose client stops sending: while a request line or header is awaited, or a body. */
public enum HttpTimeoutHandler implements NIOStreamHandler.TimeoutHandler {
    READ_HEADER, READ_BODY;

    public HttpTimeoutHandler getInstance() {
        return this;
    }

    /** Closes the connection; a request whose body stopped coming ends with a read error in its worker. */
    @Override
    public void timeout(NIOStreamHandler handler) {
        handler.close();
    }
}
