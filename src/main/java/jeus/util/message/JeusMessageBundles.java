package jeus.util.message;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;

/**
 * Resolves message ids. A message class's ids are its index in BUNDLES times ID_RANGE plus the
 * number in the id's name (JeusMessage_Server._1 = 1); its texts are in the properties file of the
 * same name beside it, keyed by that number.
 */
public class JeusMessageBundles {
    static final int ID_RANGE = 100000;

    private static final String[] BUNDLES = {
            "jeus.util.message.JeusMessage_Server",
    };

    private static final Properties[] texts = new Properties[BUNDLES.length];

    public static String getMessage(int id, Object... args) {
        int bundle = id / ID_RANGE;
        String number = String.valueOf(id % ID_RANGE);
        String text = bundle < BUNDLES.length ? texts(bundle).getProperty(number) : null;
        if (text == null) {
            return "message " + id + " " + Arrays.toString(args);
        }
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }

    private static synchronized Properties texts(int bundle) {
        if (texts[bundle] == null) {
            Properties properties = new Properties();
            String resource = "/" + BUNDLES[bundle].replace('.', '/') + ".properties";
            try (InputStream in = JeusMessageBundles.class.getResourceAsStream(resource)) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException ignored) {
                // no texts: ids are shown as numbers
            }
            texts[bundle] = properties;
        }
        return texts[bundle];
    }
}
