package jeus.tool.console.message;

/** Messages of the node commands; texts in JeusMessage_NodeCommands.properties. */
public class JeusMessage_NodeCommands {
    public static final int _1 = 8000001;
    public static final int _2 = 8000002;
    public static final int _3 = 8000003;
    public static final int _4 = 8000004;
    public static final int _5 = 8000005;
    public static final int _6 = 8000006;
}
