/*
 * Int message ids for the server management commands; each is 3000000 plus the number in its
 * constant's name.
 */
package jeus.tool.console.message;

/** Messages of the server management commands; texts in JeusMessage_ServerManagementCommands.properties. */
public class JeusMessage_ServerManagementCommands {
    /**
     * For example, _205 is 3000000 + 205 = 3000205, the id form ConsoleMessageBundle.getMessage
     * takes.
     */
    public static final int _205 = 3000205;
    public static final int _206 = 3000206;
    public static final int _207 = 3000207;
    public static final int _208 = 3000208;
    public static final int _209 = 3000209;
    public static final int _210 = 3000210;
    public static final int _215 = 3000215;
    public static final int _218 = 3000218;
    public static final int _219 = 3000219;
    public static final int _224 = 3000224;
    public static final int _236 = 3000236;
    public static final int _237 = 3000237;
}
