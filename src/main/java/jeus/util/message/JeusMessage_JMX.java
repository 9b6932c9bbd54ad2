package jeus.util.message;

import java.util.logging.Level;

/** Management texts: statistic descriptions and units; texts in JeusMessage_JMX.properties. */
public class JeusMessage_JMX {
    public static final int _220 = 1300220;
    public static final int _221 = 1300221;
    public static final int _222 = 1300222;
    public static final int _223 = 1300223;
    public static final int _224 = 1300224;
    public static final int _225 = 1300225;
    public static final int _279 = 1300279;
    public static final int _285 = 1300285;
    public static final int _286 = 1300286;
}
