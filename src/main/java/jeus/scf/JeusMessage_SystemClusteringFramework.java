/*
 * Message codes and log levels for group membership events: each code has a level constant of the
 * same number, and each code is 41000000 plus its suffix, e.g. _201 is 41000201.
 */
package jeus.scf;

import java.util.logging.Level;

/** Group membership messages; texts in JeusMessage_SystemClusteringFramework.properties. */
public class JeusMessage_SystemClusteringFramework {
    public static final int _200 = 41000200;
    public static final Level _200_LEVEL = Level.INFO;
    public static final int _201 = 41000201;
    public static final Level _201_LEVEL = Level.INFO;
    public static final int _202 = 41000202;
    public static final Level _202_LEVEL = Level.INFO;
    public static final int _203 = 41000203;
    /**
     * _203 is the only one of the four logged as a warning.
     */
    public static final Level _203_LEVEL = Level.WARNING;
}
