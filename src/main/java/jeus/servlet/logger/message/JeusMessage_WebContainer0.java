package jeus.servlet.logger.message;

import java.util.logging.Level;

/** Web engine messages: listeners and request reading; texts in JeusMessage_WebContainer0.properties. */
public class JeusMessage_WebContainer0 {
    public static final int _1000 = 1001000;
    public static final Level _1000_LEVEL = Level.INFO;
    public static final int _1002 = 1001002;
    public static final int _1003 = 1001003;
    public static final int _1004 = 1001004;
    public static final int _1005 = 1001005;
    public static final int _1006 = 1001006;
    public static final int _1007 = 1001007;
    public static final int _1008 = 1001008;
    public static final int _1009 = 1001009;
    public static final int _1054 = 1001054;
    public static final int _1055 = 1001055;
    public static final int _1102 = 1001102;
    public static final int _1104 = 1001104;
    public static final Level _1104_LEVEL = Level.WARNING;
    public static final int _1106 = 1001106;
    public static final int _1601 = 1001601;
    public static final Level _1601_LEVEL = Level.FINEST;
    public static final int _1621 = 1001621;
    public static final Level _1621_LEVEL = Level.FINE;
    public static final int _1900 = 1001900;
    public static final Level _1900_LEVEL = Level.FINE;
}
