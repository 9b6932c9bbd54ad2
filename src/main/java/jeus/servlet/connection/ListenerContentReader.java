package jeus.servlet.connection;

import jeus.io.handler.ContentReader;
import jeus.io.impl.nio.handler.NIOStreamHandler;

/** The protocol reader of one connection of a listener; complete messages go to the listener. */
public abstract class ListenerContentReader implements ContentReader {
    protected final NIOStreamHandler streamHandler;
    protected final JeusListener jeusListener;

    protected ListenerContentReader(NIOStreamHandler streamHandler, JeusListener jeusListener) {
        this.streamHandler = streamHandler;
        this.jeusListener = jeusListener;
    }

    /** Whether the reader brings its own read buffer; false: it parses the stream handler's. */
    public abstract boolean hasOwnBuffer();

    @Override
    public void messageReceived(Object message) {
        jeusListener.messageReceived(streamHandler, message);
    }
}
