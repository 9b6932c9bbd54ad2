package jeus.tool.console.message;

import jeus.util.message.JeusMessageBundles;

/** Texts of the console message classes (bundles 1-9 of JeusMessageBundles). */
public class ConsoleMessageBundle {
    public static String getMessage(int id, Object... args) {
        return JeusMessageBundles.getMessage(id, args);
    }
}
