/*
 * Each log message of this group is an int id constant, mostly paired with a _LEVEL constant of
 * the same suffix that gives its java.util.logging level.
 */
package jeus.util.message;

import java.util.logging.Level;

/** Messages of configuration changes applied at runtime; texts in JeusMessage_Configuration.properties. */
public class JeusMessage_Configuration {
    public static final int _400 = 32000400;
    public static final Level _400_LEVEL = Level.INFO;
    public static final int _401 = 32000401;
    public static final Level _401_LEVEL = Level.FINE;
    public static final int _413 = 32000413;
    public static final Level _413_LEVEL = Level.INFO;
    public static final int _414 = 32000414;
    public static final Level _414_LEVEL = Level.WARNING;
}
