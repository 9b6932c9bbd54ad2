/*
 * Int message ids for the domain configuration commands; each is 1000000 plus the number in its
 * name, e.g. _506 is 1000506.
 */
package jeus.tool.console.message;

/** Messages of the domain configuration commands; texts in JeusMessage_DomainConfigurationCommands.properties. */
public class JeusMessage_DomainConfigurationCommands {
    /**
     * Used as the id argument of ConsoleMessageBundle.getMessage, along with any format arguments.
     */
    public static final int _506 = 1000506;
    public static final int _507 = 1000507;
    public static final int _508 = 1000508;
    public static final int _509 = 1000509;
    public static final int _511 = 1000511;
    public static final int _512 = 1000512;
    public static final int _513 = 1000513;
    public static final int _514 = 1000514;
    public static final int _515 = 1000515;
    public static final int _516 = 1000516;
}
