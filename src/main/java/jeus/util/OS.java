/*
 * Detects Windows by the os.name prefix; an unset property gives false.
 */
package jeus.util;

public class OS {
    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
