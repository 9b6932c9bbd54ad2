/*
 * Checks only the text shape of an address and never does a DNS lookup.
 */
package jeus.util.net;

/** Tells IP address literals from host names without resolving anything. */
public class IPAddressFormat {
    public static boolean isIPv4LiteralAddress(String address) {
        if (!address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        for (String part : address.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public static boolean isIPv6LiteralAddress(String address) {
        // A loose shape check: it needs a colon and allows brackets, a dotted tail and a %zone
        // suffix.
        return address.indexOf(':') >= 0 && address.matches("\\[?[0-9a-fA-F:.]+(%[\\w.]+)?]?");
    }
}
