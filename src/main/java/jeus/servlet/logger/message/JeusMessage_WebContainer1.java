/*
 * Declares message ids, each paired with a _LEVEL constant for the java.util.logging level to log
 * it at, except _2451. An id and its level are separate constants, and each level is named after
 * its id with the suffix _LEVEL, so a logged message needs both.
 */
package jeus.servlet.logger.message;

import java.util.logging.Level;

/** Web engine messages: connection states, class loading and web contexts; texts in JeusMessage_WebContainer1.properties. */
public class JeusMessage_WebContainer1 {
    /**
     * The ids are not declared in numeric order. Each value is 11000000 plus the digits in its
     * name, for example _2600 is 11002600.
     */
    public static final int _2600 = 11002600;
    /**
     * The levels in this class range from FINEST, used for _2600, _2601 and _2404, up to SEVERE,
     * used only for _2455.
     */
    public static final Level _2600_LEVEL = Level.FINEST;
    public static final int _2601 = 11002601;
    public static final Level _2601_LEVEL = Level.FINEST;
    public static final int _2404 = 11002404;
    public static final Level _2404_LEVEL = Level.FINEST;
    public static final int _2405 = 11002405;
    public static final Level _2405_LEVEL = Level.INFO;
    public static final int _2407 = 11002407;
    public static final Level _2407_LEVEL = Level.WARNING;
    public static final int _2409 = 11002409;
    public static final Level _2409_LEVEL = Level.WARNING;
    public static final int _2410 = 11002410;
    public static final Level _2410_LEVEL = Level.FINE;
    public static final int _2411 = 11002411;
    public static final Level _2411_LEVEL = Level.INFO;
    public static final int _2412 = 11002412;
    public static final Level _2412_LEVEL = Level.INFO;
    public static final int _2413 = 11002413;
    public static final Level _2413_LEVEL = Level.WARNING;
    public static final int _2414 = 11002414;
    public static final Level _2414_LEVEL = Level.FINE;
    public static final int _2415 = 11002415;
    public static final Level _2415_LEVEL = Level.FINE;
    public static final int _2416 = 11002416;
    public static final Level _2416_LEVEL = Level.FINE;
    public static final int _2417 = 11002417;
    public static final Level _2417_LEVEL = Level.INFO;
    public static final int _2418 = 11002418;
    public static final Level _2418_LEVEL = Level.INFO;
    /**
     * _2451 is the only id in this class without a _LEVEL constant.
     */
    public static final int _2451 = 11002451;
    public static final int _2452 = 11002452;
    public static final Level _2452_LEVEL = Level.INFO;
    public static final int _2453 = 11002453;
    public static final Level _2453_LEVEL = Level.INFO;
    public static final int _2454 = 11002454;
    public static final Level _2454_LEVEL = Level.INFO;
    public static final int _2455 = 11002455;
    public static final Level _2455_LEVEL = Level.SEVERE;
    public static final int _2456 = 11002456;
    public static final Level _2456_LEVEL = Level.INFO;
    public static final int _2457 = 11002457;
    public static final Level _2457_LEVEL = Level.WARNING;
}
