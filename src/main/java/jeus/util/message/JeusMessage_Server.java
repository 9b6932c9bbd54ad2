/*
 * Each server log message id is an int constant, and most have a _LEVEL constant of the same
 * suffix with their logging level.
 */
package jeus.util.message;

import java.util.logging.Level;

/** Server boot and shutdown messages; texts in JeusMessage_Server.properties. */
public class JeusMessage_Server {
    public static final int _1 = 1;
    public static final Level _1_LEVEL = Level.INFO;
    public static final int _2 = 2;
    public static final Level _2_LEVEL = Level.INFO;
    public static final int _3 = 3;
    public static final Level _3_LEVEL = Level.SEVERE;
    public static final int _4 = 4;
    public static final Level _4_LEVEL = Level.WARNING;
    public static final int _5 = 5;
    public static final Level _5_LEVEL = Level.WARNING;
    /**
     * _6 has no level constant paired with it.
     */
    public static final int _6 = 6;
    public static final int _576 = 576;
    public static final Level _576_LEVEL = Level.SEVERE;
}
