/*
 * Holds only int message ids, with no paired Level constants, for statistic descriptions and
 * units.
 */
package jeus.util.message;

import java.util.logging.Level;

/** Management texts: statistic descriptions and units; texts in JeusMessage_JMX.properties. */
public class JeusMessage_JMX {
    public static final int _220 = 13000220;
    public static final int _221 = 13000221;
    public static final int _222 = 13000222;
    public static final int _223 = 13000223;
    public static final int _224 = 13000224;
    public static final int _225 = 13000225;
    public static final int _279 = 13000279;
    public static final int _285 = 13000285;
    public static final int _286 = 13000286;
}
