package jeus.servlet.http;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** Header values by name, names matched without regard to case, in the order they came. */
public class CaseInsensitiveHeaderNameMap<V> extends TreeMap<String, List<V>> {
    private static final long serialVersionUID = 1L;

    public CaseInsensitiveHeaderNameMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public void add(String name, V value) {
        computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }
}
