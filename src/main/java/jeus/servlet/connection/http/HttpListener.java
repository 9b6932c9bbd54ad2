/*
 * Turns each accepted connection into an HTTP socket with its protocol reader and a read timeout,
 * then routes the reader's messages by type. A request line with headers sends the socket to the
 * worker pool. Body parts and the trailer are added to the socket for the worker reading it. An
 * HTTP/2 stream's socket goes to the pool on its own.
 */
package jeus.servlet.connection.http;

import java.io.IOException;
import java.net.InetSocketAddress;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.unified.http2.Http2Settings;
import jeus.servlet.connection.unified.http2.Http2WriteProcessor;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.descriptor.HttpConnectionDescriptor;
import jeus.servlet.http.CaseInsensitiveHeaderNameMap;
import jeus.servlet.http.HttpBody;
import jeus.servlet.http.HttpChunk;
import jeus.servlet.http.HttpRequest;

/**
 * An HTTP/1.1 listener, which also speaks HTTP/2 (by preface or h2c upgrade): each request read goes
 * to its worker pool, the body parts after it to the request's socket.
 */
public class HttpListener extends JeusListener {
    private final Http2Settings http2Settings;
    /**
     * One write processor, shared by all HTTP/2 connections of this listener.
     */
    private final Http2WriteProcessor http2WriteProcessor = new Http2WriteProcessor();

    public HttpListener(WebContainerManager webContainerManager, HttpConnectionDescriptor connectionDescriptor,
                        InetSocketAddress address) throws IOException {
        super(webContainerManager, connectionDescriptor, address);
        http2Settings = connectionDescriptor.getHttp2() == null ? null : new Http2Settings(connectionDescriptor.getHttp2());
    }

    /** null: h2c upgrades are not taken (the listener's configuration has no HTTP/2 settings). */
    public Http2Settings getHttp2Settings() {
        return http2Settings;
    }

    public Http2WriteProcessor getHttp2WriteProcessor() {
        return http2WriteProcessor;
    }

    @Override
    protected void connectionAccepted(NIOStreamHandler handler) {
        // The socket and the content reader both wrap the same stream handler, which keeps the
        // socket so that messageReceived can fetch it.
        HttpListenerSocket socket = new HttpListenerSocket(handler, connectionDescriptor);
        handler.setSocket(socket);
        handler.setContentReader(new HttpListenerContentReader(handler, this));
        // The read timeout applies from the start, while the first request line and headers are
        // awaited.
        socket.setIdleTimeout(connectionDescriptor.getReadTimeout());
        socket.setTimeoutHandler(HttpTimeoutHandler.READ_HEADER.getInstance());
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void messageReceived(NIOStreamHandler handler, Object message) {
        HttpListenerSocket socket = (HttpListenerSocket) handler.getSocket();
        if (message instanceof HttpRequest) {
            socket.setHttpRequest((HttpRequest) message);
            // The socket holds the request before it is queued, so the worker that takes it finds
            // the request already set.
            threadPoolManager.offerRequestProcessor(socket);
        } else if (message instanceof HttpBody) {
            socket.setBodyBuffer(((HttpBody) message).getBuffer());
        } else if (message instanceof HttpChunk) {
            socket.setBodyBuffer(((HttpChunk) message).getBuffer());
        } else if (message instanceof CaseInsensitiveHeaderNameMap) {
            socket.setTrailerMap((CaseInsensitiveHeaderNameMap) message);
        } else if (message instanceof ServletSocket) {
            // an HTTP/2 stream's request
            threadPoolManager.offerRequestProcessor((ServletSocket) message);
        }
        // Runs after every message type and wakes a worker blocked reading the body, so that it
        // re-checks for new bytes, the end of the body or the trailer.
        socket.messageTaken();
    }
}
