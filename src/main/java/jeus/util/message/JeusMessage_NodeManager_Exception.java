package jeus.util.message;

/** Node manager error messages; texts in JeusMessage_NodeManager_Exception.properties. */
public class JeusMessage_NodeManager_Exception {
    public static final int _10 = 51000010;
    public static final int _11 = 51000011;
    public static final int _12 = 51000012;
    public static final int _13 = 51000013;
}
