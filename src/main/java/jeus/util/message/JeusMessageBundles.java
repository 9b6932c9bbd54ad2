/*
 * Turns a numeric message id into text: the id picks a bundle class name and a key, the bundle's
 * properties file is loaded once from the classpath and cached, and the text is filled in with
 * MessageFormat. Unknown bundles, missing files and missing keys all produce a fallback string
 * built from the id and its arguments rather than an error.
 */
package jeus.util.message;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Resolves message ids. A message class's ids are its bundle number in BUNDLES times ID_RANGE plus
 * the number in the id's name (JeusMessage_Server._1 = 1); its texts are in the properties file of
 * the same name beside the class, keyed by that number. Bundle numbers by area: 0-9 server and
 * console, 10-19 web, 20-29 deployment, 30-39 JDBC, 40-49 clustering, 50-59 node manager.
 */
public class JeusMessageBundles {
    static final int ID_RANGE = 1000000;

    private static final Map<Integer, String> BUNDLES = Map.ofEntries(
            Map.entry(0, "jeus.util.message.JeusMessage_Server"),
            Map.entry(1, "jeus.tool.console.message.JeusMessage_DomainConfigurationCommands"),
            Map.entry(2, "jeus.tool.console.message.JeusMessage_CommandDisplayNames"),
            Map.entry(3, "jeus.tool.console.message.JeusMessage_ServerManagementCommands"),
            Map.entry(4, "jeus.tool.console.message.JeusMessage_SystemClusteringFrameworkCommands"),
            Map.entry(5, "jeus.tool.console.message.JeusMessage_SessionCommands"),
            Map.entry(6, "jeus.tool.console.message.JeusMessage_Console"),
            Map.entry(8, "jeus.tool.console.message.JeusMessage_NodeCommands"),
            Map.entry(10, "jeus.servlet.logger.message.JeusMessage_WebContainer0"),
            Map.entry(11, "jeus.servlet.logger.message.JeusMessage_WebContainer1"),
            Map.entry(12, "jeus.servlet.logger.message.JeusMessage_WebContainer2"),
            Map.entry(13, "jeus.util.message.JeusMessage_JMX"),
            Map.entry(20, "jeus.util.message.JeusMessage_Deploy"),
            Map.entry(30, "jeus.util.message.JeusMessage_JDBC"),
            Map.entry(31, "jeus.util.message.JeusMessage_JCA0"),
            Map.entry(32, "jeus.util.message.JeusMessage_Configuration"),
            Map.entry(40, "jeus.util.message.JeusMessage_Server1"),
            Map.entry(41, "jeus.scf.JeusMessage_SystemClusteringFramework"),
            Map.entry(50, "jeus.util.message.JeusMessage_NodeManager"),
            Map.entry(51, "jeus.util.message.JeusMessage_NodeManager_Exception"));

    private static final Map<Integer, Properties> texts = new HashMap<>();

    public static String getMessage(int id, Object... args) {
        // Example: id 20000015 gives bundle 20 (JeusMessage_Deploy) and key "15".
        int bundle = id / ID_RANGE;
        String number = String.valueOf(id % ID_RANGE);
        // Bundle numbers not in BUNDLES, such as 7, never touch the classpath.
        String text = BUNDLES.containsKey(bundle) ? texts(bundle).getProperty(number) : null;
        if (text == null) {
            // Fallback example: id 20000015 with args a and b gives "message 20000015 [a, b]".
            return "message " + id + " " + Arrays.toString(args);
        }
        // Without arguments the text is returned raw, so quotes and braces in it print as written;
        // with arguments MessageFormat applies, and a single quote must be doubled to show.
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }

    /**
     * Synchronized because the cache is a plain HashMap; computeIfAbsent loads each bundle at most
     * once, and a missing file leaves an empty Properties cached, so that bundle is not tried
     * again.
     */
    private static synchronized Properties texts(int bundle) {
        return texts.computeIfAbsent(bundle, b -> {
            Properties properties = new Properties();
            // "jeus.util.message.JeusMessage_Deploy" becomes
            // "/jeus/util/message/JeusMessage_Deploy.properties", looked up from the classpath
            // root.
            String resource = "/" + BUNDLES.get(b).replace('.', '/') + ".properties";
            try (InputStream in = JeusMessageBundles.class.getResourceAsStream(resource)) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException ignored) {
                // no texts: ids are shown as numbers
            }
            return properties;
        });
    }
}
