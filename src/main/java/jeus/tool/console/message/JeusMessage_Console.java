package jeus.tool.console.message;

/** Messages of the console and its command framework; texts in JeusMessage_Console.properties. */
public class JeusMessage_Console {
    public static final int _1 = 6000001;
    public static final int _2 = 6000002;
    public static final int _3 = 6000003;
    public static final int _4 = 6000004;
    public static final int _5 = 6000005;
    public static final int _6 = 6000006;
    public static final int _7 = 6000007;
    public static final int _8 = 6000008;
    public static final int _9 = 6000009;
    public static final int _10 = 6000010;
}
