package jeus.servlet;

import jeus.util.logging.JeusLogger;

/** The web engine's loggers, by name (jeus.servlet.*). */
public class ServletLoggers {
    public static JeusLogger getLogger(String name) {
        return JeusLogger.getLogger(name);
    }
}
