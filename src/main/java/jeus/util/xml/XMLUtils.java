package jeus.util.xml;

/** Helpers over the configuration binding classes generated from the schema. */
public class XMLUtils {

    /** The schema default of an attribute: what the getter of a new bean returns, the attribute being unset. */
    public static Object getDefaultValue(Class<?> bindingClass, String javaFieldName, Class<?> valueType) {
        String getter = "get" + Character.toUpperCase(javaFieldName.charAt(0)) + javaFieldName.substring(1);
        try {
            return valueType.cast(bindingClass.getMethod(getter).invoke(bindingClass.getConstructor().newInstance()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(bindingClass.getName() + "." + javaFieldName, e);
        }
    }
}
