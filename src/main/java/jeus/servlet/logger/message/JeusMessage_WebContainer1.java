package jeus.servlet.logger.message;

import java.util.logging.Level;

/** Web engine messages: connection states; texts in JeusMessage_WebContainer1.properties. */
public class JeusMessage_WebContainer1 {
    public static final int _2600 = 1102600;
    public static final Level _2600_LEVEL = Level.FINEST;
    public static final int _2601 = 1102601;
    public static final Level _2601_LEVEL = Level.FINEST;
}
