package jeus.tool.console.util;

/** Display forms of values in console results. */
public class ConsoleUtil {
    /** value's text; "" for null. */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }
}
