/*
 * Two entry points that both resolve an id and its arguments through JeusMessageBundles in the
 * same way.
 */
package jeus.util.logging.message;

import jeus.util.message.JeusMessageBundles;

public class ErrorMsgManager {
    public static String getLocalizedString(int id, Object... args) {
        return JeusMessageBundles.getMessage(id, args);
    }

    public static String getErrorStringMessage(int id, Object... args) {
        return JeusMessageBundles.getMessage(id, args);
    }
}
