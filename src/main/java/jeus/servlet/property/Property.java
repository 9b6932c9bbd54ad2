package jeus.servlet.property;

/** A web engine setting: its value is the system property of its name when set, else its default. */
public class Property {
    public Object value;

    public Property(String name, Object defaultValue) {
        String set = System.getProperty(name);
        value = set == null ? defaultValue
                : defaultValue instanceof Boolean ? (Object) Boolean.valueOf(set)
                : defaultValue instanceof Integer ? (Object) Integer.valueOf(set) : set;
    }
}
