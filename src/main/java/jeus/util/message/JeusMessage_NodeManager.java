/*
 * Each node manager log message is an int id paired with a _LEVEL constant of the same suffix
 * holding its logging level.
 */
package jeus.util.message;

import java.util.logging.Level;

/** Node manager messages; texts in JeusMessage_NodeManager.properties. */
public class JeusMessage_NodeManager {
    public static final int _14 = 50000014;
    public static final Level _14_LEVEL = Level.INFO;
    public static final int _15 = 50000015;
    public static final Level _15_LEVEL = Level.INFO;
    public static final int _30 = 50000030;
    public static final Level _30_LEVEL = Level.FINE;
}
