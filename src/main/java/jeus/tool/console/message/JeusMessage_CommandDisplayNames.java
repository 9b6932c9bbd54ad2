/*
 * Int message ids for the display names of configuration values, the id type
 * ConsoleMessageBundle.getMessage takes; each value is 2000000 plus the number in its constant's
 * name.
 */
package jeus.tool.console.message;

/** Display names of configuration values; texts in JeusMessage_CommandDisplayNames.properties. */
public class JeusMessage_CommandDisplayNames {
    /**
     * For example, _23 is 2000000 + 23 = 2000023; as compile-time constants, these values are
     * copied into the code that uses them.
     */
    public static final int _23 = 2000023;
    public static final int _25 = 2000025;
    public static final int _26 = 2000026;
    public static final int _27 = 2000027;
    public static final int _28 = 2000028;
    public static final int _29 = 2000029;
    public static final int _30 = 2000030;
    public static final int _31 = 2000031;
    public static final int _32 = 2000032;
    public static final int _33 = 2000033;
    public static final int _34 = 2000034;
    public static final int _38 = 2000038;
    public static final int _39 = 2000039;
    public static final int _48 = 2000048;
    public static final int _711 = 2000711;
    public static final int _712 = 2000712;
}
