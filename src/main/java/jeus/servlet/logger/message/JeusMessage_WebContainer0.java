/*
 * Declares integer message ids, some of them paired with a _LEVEL constant that names the
 * java.util.logging level to log at. The ids without a level are used by RequestLineReader to
 * build exception texts.
 */
package jeus.servlet.logger.message;

import java.util.logging.Level;

/** Web engine messages: listeners and request reading; texts in JeusMessage_WebContainer0.properties. */
public class JeusMessage_WebContainer0 {
    public static final int _1000 = 10001000;
    public static final Level _1000_LEVEL = Level.INFO;
    /**
     * RequestLineReader formats this message with the rejected request line and answers 400.
     */
    public static final int _1002 = 10001002;
    /**
     * Formatted with the query string's length and the limit, then answered with 414.
     */
    public static final int _1003 = 10001003;
    public static final int _1004 = 10001004;
    public static final int _1005 = 10001005;
    public static final int _1006 = 10001006;
    /**
     * Formatted with the version that is not supported, then answered with 505.
     */
    public static final int _1007 = 10001007;
    public static final int _1008 = 10001008;
    public static final int _1009 = 10001009;
    public static final int _1054 = 10001054;
    public static final int _1055 = 10001055;
    public static final int _1102 = 10001102;
    public static final int _1104 = 10001104;
    public static final Level _1104_LEVEL = Level.WARNING;
    public static final int _1106 = 10001106;
    public static final int _1601 = 10001601;
    public static final Level _1601_LEVEL = Level.FINEST;
    public static final int _1621 = 10001621;
    public static final Level _1621_LEVEL = Level.FINE;
    public static final int _1900 = 10001900;
    public static final Level _1900_LEVEL = Level.FINE;
    public static final int _1901 = 10001901;
    public static final int _1902 = 10001902;
    public static final Level _1902_LEVEL = Level.FINE;
}
