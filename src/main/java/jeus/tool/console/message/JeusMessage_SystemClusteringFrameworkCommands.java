/*
 * Int message ids for the clustering commands; each is 4000000 plus the number in its name, e.g.
 * _100 is 4000100.
 */
package jeus.tool.console.message;

/** Messages of the clustering commands; texts in JeusMessage_SystemClusteringFrameworkCommands.properties. */
public class JeusMessage_SystemClusteringFrameworkCommands {
    /**
     * Used as the id argument of ConsoleMessageBundle.getMessage, along with any format arguments.
     */
    public static final int _100 = 4000100;
    public static final int _101 = 4000101;
    public static final int _102 = 4000102;
    public static final int _103 = 4000103;
    public static final int _104 = 4000104;
    public static final int _105 = 4000105;
    public static final int _106 = 4000106;
    public static final int _107 = 4000107;
    public static final int _108 = 4000108;
    public static final int _109 = 4000109;
}
