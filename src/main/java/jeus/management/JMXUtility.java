package jeus.management;

public class JMXUtility {
    /** name with the characters an ObjectName value may not hold unquoted replaced by '_'. */
    public static String toMbeanName(String name) {
        return name.replaceAll("[:=,\"*?\\n]", "_");
    }
}
