/*
 * Each group management message is an int id paired with a _LEVEL constant of the same suffix
 * holding its logging level.
 */
package jeus.util.message;

import java.util.logging.Level;

/** Group management service messages; texts in JeusMessage_Server1.properties. */
public class JeusMessage_Server1 {
    public static final int _601 = 40000601;
    public static final Level _601_LEVEL = Level.WARNING;
    public static final int _602 = 40000602;
    public static final Level _602_LEVEL = Level.CONFIG;
    public static final int _603 = 40000603;
    public static final Level _603_LEVEL = Level.INFO;
}
