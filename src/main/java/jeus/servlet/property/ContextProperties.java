package jeus.servlet.property;

import java.lang.reflect.Field;
import java.util.Map;

/** A web context's properties: the engine's, with the values that the context's settings give by field name. */
public class ContextProperties extends WebProperties {
    /** Accept WEB-INF/lib jars that hold the servlet API when the server lacks it. */
    public Property ALLOW_LOADING_SERVLET_API_CLASS = new Property(Boolean.getBoolean("jeus.servlet.allowLoadingServletApiClass"));

    public ContextProperties(Map<String, String> settings) throws IllegalAccessException {
        for (Field field : getClass().getFields()) {
            String setting = settings.get(field.getName());
            if (setting != null) {
                Property property = (Property) field.get(this);
                property.value = property.value instanceof Boolean ? Boolean.valueOf(setting) : setting;
            }
        }
    }
}
