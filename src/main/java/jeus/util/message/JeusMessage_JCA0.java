package jeus.util.message;

import java.util.logging.Level;

/** Connection pool messages shared by connectors; texts in JeusMessage_JCA0.properties. */
public class JeusMessage_JCA0 {
    public static final int _1012 = 31001012;
    public static final Level _1012_LEVEL = Level.WARNING;
}
