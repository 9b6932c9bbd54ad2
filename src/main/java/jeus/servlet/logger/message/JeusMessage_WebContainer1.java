package jeus.servlet.logger.message;

import java.util.logging.Level;

/** Web engine messages: connection states; texts in JeusMessage_WebContainer1.properties. */
public class JeusMessage_WebContainer1 {
    public static final int _2600 = 11002600;
    public static final Level _2600_LEVEL = Level.FINEST;
    public static final int _2601 = 11002601;
    public static final Level _2601_LEVEL = Level.FINEST;
}
