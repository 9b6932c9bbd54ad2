package jeus.util.xml;

import javax.xml.bind.annotation.XmlElement;

/** Helpers over the configuration binding classes generated from the schema. */
public class XMLUtils {

    /**
     * The schema default of a property of a generated binding class, as the given type: an element's
     * XmlElement defaultValue (converted by String, an enum's fromValue or valueOf(String)), else for
     * an attribute what the getter of a new bean returns, the attribute being unset; null when none.
     */
    public static Object getDefaultValue(Class<?> bindingClass, String javaFieldName, Class<?> valueType) {
        try {
            XmlElement element = bindingClass.getDeclaredField(javaFieldName).getAnnotation(XmlElement.class);
            if (element == null) {
                String getter = "get" + Character.toUpperCase(javaFieldName.charAt(0)) + javaFieldName.substring(1);
                return valueType.cast(bindingClass.getMethod(getter).invoke(bindingClass.getConstructor().newInstance()));
            }
            String text = element.defaultValue();
            if (text.equals("\u0000")) {
                return null;
            }
            if (valueType == String.class) {
                return text;
            }
            return valueType.getMethod(valueType.isEnum() ? "fromValue" : "valueOf", String.class).invoke(null, text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(bindingClass.getName() + "." + javaFieldName, e);
        }
    }
}
