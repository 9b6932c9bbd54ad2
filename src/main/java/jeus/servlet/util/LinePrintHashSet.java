/*
 * A raw HashSet whose toString applies String.valueOf to each element and joins the results with
 * newlines, in the set's iteration order; an empty set prints nothing.
 */
package jeus.servlet.util;

import java.util.HashSet;
import java.util.stream.Collectors;

/** A set printed one element per line. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class LinePrintHashSet extends HashSet {
    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return (String) stream().map(String::valueOf).collect(Collectors.joining("\n"));
    }
}
