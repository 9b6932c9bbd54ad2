package jeus.io.handler;

import jeus.io.buffer.Buffer;

/** The protocol of a connection: parses the bytes read and takes each complete message. */
public interface ContentReader {
    /** @param buffer the bytes read so far, in fill mode, as it must be left; returns a ParseResult, or null for nothing to take */
    Object parseMessage(Buffer buffer) throws Throwable;

    void messageReceived(Object message);
}
