package jeus.util.properties;

/** JDBC switches, read from system properties of the same names at start. */
public class JeusJDBCProperties {
    /** Turns on the Sybase driver's debug output. */
    public static boolean SYBASE_DEBUG = Boolean.getBoolean("jeus.jdbc.sybase.debug");
    /** A pool starts even when its minimum connections cannot be made. */
    public static boolean KEEP_INITIALIZATION_ON_CONNECTION_ERROR = Boolean.getBoolean("jeus.jdbc.connectionpool.keepInitializationOnConnectionError");
    /** The pools of a server's data sources are created at boot rather than on first use. */
    public static boolean INITIALIZATION_ON_BOOT = Boolean.getBoolean("jeus.jdbc.connectionpool.initializationOnBoot");
}
