package jeus.servlet.connection;

import java.nio.channels.SelectionKey;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;

/** A connection accepted by a listener's selector loop. */
public class ListenerSocket extends ServletSocket {
    protected final NIOStreamHandler streamHandler;
    private volatile long idleTimeout;

    public ListenerSocket(NIOStreamHandler streamHandler, ConnectionDescriptor connectionDescriptor) {
        super(streamHandler.getChannel().socket(), connectionDescriptor);
        this.streamHandler = streamHandler;
    }

    public ConnectionDescriptor getConnectionDescriptor() {
        return connectionDescriptor;
    }

    /** Closes the connection when reading waits longer than timeout ms (0: never). */
    @Override
    public void setIdleTimeout(long timeout) {
        idleTimeout = timeout;
        streamHandler.setIdleTimeout(timeout);
    }

    @Override
    public long getIdleTimeout() {
        return idleTimeout;
    }

    /** Reads the connection's next request: the bytes already read first. */
    @Override
    public void returnToContainer() {
        streamHandler.addEventOp(SelectionKey.OP_READ);
        streamHandler.notifySelectorAboutPendingRead();
    }

    @Override
    public void close() {
        streamHandler.close();
    }
}
