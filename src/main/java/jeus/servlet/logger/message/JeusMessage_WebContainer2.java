/*
 * Declares message ids, each with a _LEVEL constant for the java.util.logging level to log it at,
 * except _3809. Each value is 12000000 plus the digits in its name, for example _3000 is 12003000.
 */
package jeus.servlet.logger.message;

import java.util.logging.Level;

/** Web engine messages: request processing and thread pools; texts in JeusMessage_WebContainer2.properties. */
public class JeusMessage_WebContainer2 {
    public static final int _3000 = 12003000;
    public static final Level _3000_LEVEL = Level.INFO;
    public static final int _3044 = 12003044;
    public static final Level _3044_LEVEL = Level.WARNING;
    public static final int _3316 = 12003316;
    public static final Level _3316_LEVEL = Level.WARNING;
    public static final int _3317 = 12003317;
    public static final Level _3317_LEVEL = Level.WARNING;
    public static final int _3319 = 12003319;
    public static final Level _3319_LEVEL = Level.WARNING;
    public static final int _3321 = 12003321;
    public static final Level _3321_LEVEL = Level.FINE;
    /**
     * _3809 is the only id here without a _LEVEL constant.
     */
    public static final int _3809 = 12003809;
    public static final int _3972 = 12003972;
    public static final Level _3972_LEVEL = Level.FINE;
    public static final int _3978 = 12003978;
    public static final Level _3978_LEVEL = Level.FINE;
    public static final int _3987 = 12003987;
    public static final Level _3987_LEVEL = Level.WARNING;
    public static final int _3988 = 12003988;
    /**
     * _3988, _3989 and _3991 are the ids in this class logged at SEVERE.
     */
    public static final Level _3988_LEVEL = Level.SEVERE;
    public static final int _3989 = 12003989;
    public static final Level _3989_LEVEL = Level.SEVERE;
    public static final int _3990 = 12003990;
    public static final Level _3990_LEVEL = Level.WARNING;
    public static final int _3991 = 12003991;
    public static final Level _3991_LEVEL = Level.SEVERE;
}
