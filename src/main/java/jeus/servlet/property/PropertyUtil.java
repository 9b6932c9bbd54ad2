package jeus.servlet.property;

public class PropertyUtil {
    private static final WebProperties WEB_PROPERTIES = new WebProperties();

    /**
     * The properties of the context the current thread works for. No context is bound to the
     * threads that read requests, so they get the web engine's own.
     */
    public static WebProperties getContextPropertiesFromCurrentThread() {
        return WEB_PROPERTIES;
    }
}
