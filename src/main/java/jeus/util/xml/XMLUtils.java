package jeus.util.xml;

import javax.xml.bind.annotation.XmlElement;

public class XMLUtils {
    /**
     * The schema default of a property of a generated binding class (its XmlElement defaultValue),
     * as the given type (String, an enum with fromValue, or a type with valueOf(String)); null when
     * it has none.
     */
    public static Object getDefaultValue(Class<?> bindingClass, String javaFieldName, Class<?> valueType) {
        try {
            XmlElement element = bindingClass.getDeclaredField(javaFieldName).getAnnotation(XmlElement.class);
            if (element == null || element.defaultValue().equals("\u0000")) {
                return null;
            }
            String text = element.defaultValue();
            if (valueType == String.class) {
                return text;
            }
            return valueType.getMethod(valueType.isEnum() ? "fromValue" : "valueOf", String.class).invoke(null, text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(bindingClass.getName() + "." + javaFieldName, e);
        }
    }
}
