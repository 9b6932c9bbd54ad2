package jeus.servlet.connection;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;

/** Takes the bytes of a connection upgraded to another protocol; the buffer is in fill mode. */
public interface UpgradeHandler {
    ParseResult process(Buffer buffer);
}
