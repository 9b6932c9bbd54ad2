/*
 * Reads values from configuration beans by path through their public getters, and copies and
 * compares beans through Java serialization. read walks a query one step at a time, using property
 * to call a getter and picking a list element when a step has a selector. copy and sameContent
 * both go through serialize, so the beans and everything they reach must be Serializable.
 */
package jeus.server.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

/** Queries over configuration beans, and their copies and comparison by content. */
public class Utils {

    /**
     * Reads the value at a query: bean properties separated by '/', each optionally selecting the
     * element of a list whose property has a value, e.g. "servers/server[name=server1]/listeners".
     * The empty query is the root; a missing step gives null.
     */
    public static Object read(Object root, String query) {
        Object current = root;
        // Empty steps are skipped, so "" returns the root and doubled slashes are harmless; once
        // current is null, the remaining steps are skipped and null is returned.
        for (String step : query.split("/")) {
            if (current == null || step.isEmpty()) {
                continue;
            }
            int bracket = step.indexOf('[');
            current = property(current, bracket < 0 ? step : step.substring(0, bracket));
            if (bracket >= 0 && current != null) {
                // For the step server[name=server1] this takes name=server1, drops the closing
                // bracket and splits it into property "name" and value "server1"; the limit of 2
                // keeps any further '=' in the value.
                String[] selector = step.substring(bracket + 1, step.length() - 1).split("=", 2);
                Object selected = null;
                for (Object element : (List<?>) current) {
                    // Each element's property is compared by its String.valueOf form, and the
                    // first match wins.
                    if (selector[1].equals(String.valueOf(property(element, selector[0])))) {
                        selected = element;
                        break;
                    }
                }
                // With no matching element, current becomes null and the remaining steps are
                // skipped.
                current = selected;
            }
        }
        return current;
    }

    private static Object property(Object bean, String name) {
        // For property dataSourceId this tries getDataSourceId first, then isDataSourceId.
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[] {"get" + suffix, "is" + suffix}) {
            try {
                return bean.getClass().getMethod(getter).invoke(bean);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (ReflectiveOperationException e) {
                // The getter exists but failed or could not be called, so it is wrapped rather
                // than passed over for the next form.
                throw new IllegalStateException(e);
            }
        }
        // Neither getter exists, so a misspelt query step throws here instead of reading null.
        throw new IllegalArgumentException("No property " + name + " in " + bean.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    public static <T> T copy(T object) {
        // The round trip through a byte array gives an independent deep copy of the object graph.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialize(object)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean sameContent(Object a, Object b) {
        // Equal only when the serialized bytes match; null against null is equal, and list order
        // counts.
        return Arrays.equals(serialize(a), serialize(b));
    }

    private static byte[] serialize(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
