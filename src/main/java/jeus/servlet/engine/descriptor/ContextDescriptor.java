/*
 * Answers a context's settings by reading its ApplicationType on each call; only the properties
 * map is built, and it is built anew each time.
 */
package jeus.servlet.engine.descriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jeus.xml.binding.jeusDD.ApplicationType;
import jeus.xml.binding.jeusDD.ContextPropertyType;

/** A web context's settings, from its application's entry in domain.xml. */
public class ContextDescriptor {
    private final ApplicationType type;

    public ContextDescriptor(ApplicationType type) {
        this.type = type;
    }

    /** "/hello"; "" for the root context. */
    public String getContextPath() {
        // Without an explicit context path the application id supplies it, so id "hello" gives
        // "/hello"; a configured "/" becomes "" for the root context.
        String path = type.isSetContextPath() ? type.getContextPath() : "/" + type.getId();
        return path.equals("/") ? "" : path;
    }

    public boolean isReloadable() {
        return type.getReloadable();
    }

    public boolean isUseJvmHotSwap() {
        return type.getUseJvmHotSwap();
    }

    public boolean isWebInfFirst() {
        return type.getWebinfFirst();
    }

    public List<String> getAddedClassPath() {
        return type.getAddedClassPath();
    }

    /** The context properties that the settings give, by field name. */
    public Map<String, String> getContextProperties() {
        // A new map on each call, so changes by the caller do not reach the configuration; when
        // two properties share a name, the later one wins.
        Map<String, String> properties = new HashMap<>();
        for (ContextPropertyType property : type.getContextProperty()) {
            properties.put(property.getName(), property.getValue());
        }
        return properties;
    }
}
