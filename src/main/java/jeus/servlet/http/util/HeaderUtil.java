/*
 * Splits header values such as "gzip, Deflate" into distinct trimmed tokens, kept in first-seen
 * order. When lowerCase is true, "Deflate" and "deflate" become one entry, and the empty tokens
 * from ",," are dropped.
 */
package jeus.servlet.http.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class HeaderUtil {
    /** The comma-separated tokens of the header values, trimmed (and lower-cased if asked). */
    public static Set<String> getHeaderValueSet(List<String> values, boolean lowerCase) {
        Set<String> tokens = new LinkedHashSet<>();
        for (String value : values) {
            for (String token : value.split(",")) {
                token = token.trim();
                if (!token.isEmpty()) {
                    tokens.add(lowerCase ? token.toLowerCase(Locale.ROOT) : token);
                }
            }
        }
        return tokens;
    }
}
