package jeus.server.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.xml.binding.jeusDD.ActionOnResourceLeakType;

/** Settings changed while a data source had no pool yet; its pool takes them when it is created. */
public class JDBCModifyHandlerHelper {
    private static final Map<String, Map<String, Object>> properties = new ConcurrentHashMap<>();

    /** @param key as ConnectionPoolImpl.update reads it */
    public static void setProperty(String dataSourceId, String key, Object value) {
        properties.computeIfAbsent(dataSourceId, id -> new ConcurrentHashMap<>()).put(key,
                value == null ? "" : value instanceof ActionOnResourceLeakType ? ((ActionOnResourceLeakType) value).value() : value.toString());
    }

    public static Map<String, Object> removeProperties(String dataSourceId) {
        return properties.remove(dataSourceId);
    }
}
