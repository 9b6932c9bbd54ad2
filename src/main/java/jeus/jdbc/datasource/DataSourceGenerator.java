/*
 * Builds a vendor data source object by reflection. It loads the configured class and calls its
 * no-argument constructor. Then, for each property, it finds a public one-argument setter named
 * after the property and invokes it with the value converted to the parameter type.
 */
package jeus.jdbc.datasource;

import java.lang.reflect.Method;

import jeus.jdbc.info.JDBCConnectionPoolInfo;

/** Makes the vendor's data source object of a data source: its class, with each property set through its setter. */
public class DataSourceGenerator {

    public static Object getDataSource(JDBCConnectionPoolInfo info) throws DBDataSourceException {
        Object dataSource;
        try {
            // Class loading, constructor and linkage failures all become one DBDataSourceException
            // prefixed with the pool id.
            dataSource = Class.forName(info.getDataSourceClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new DBDataSourceException(info.getConnectionPoolId() + ": " + e, e);
        }
        for (String name : info.getProperties().stringPropertyNames()) {
            // The password property is replaced by getPassword, so a {base64} value reaches the
            // driver already decoded.
            String value = name.equals("password") ? info.getPassword() : info.getProperties().getProperty(name);
            set(dataSource, name, value, info.getConnectionPoolId());
        }
        return dataSource;
    }

    private static void set(Object dataSource, String name, String value, String dataSourceId) throws DBDataSourceException {
        // A property named url gives setUrl; only the first character is upper-cased.
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : dataSource.getClass().getMethods()) {
            // The first one-argument method with that name, in getMethods order, is the one used.
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                try {
                    // String, int, long and boolean parameters and their wrappers get a converted
                    // value, and any other type gets null. A value such as "abc" for an int setter
                    // throws NumberFormatException, which is caught below as an
                    // IllegalArgumentException.
                    method.invoke(dataSource, type == String.class ? value
                            : type == int.class || type == Integer.class ? Integer.valueOf(value)
                            : type == long.class || type == Long.class ? Long.valueOf(value)
                            : type == boolean.class || type == Boolean.class ? Boolean.valueOf(value)
                            : null);
                    return;
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    throw new DBDataSourceException(dataSourceId + ": property " + name + ": " + e, e);
                }
            }
        }
        // Reached only when no setter matched, so an unknown property stops the whole build.
        throw new DBDataSourceException(dataSourceId + ": " + dataSource.getClass().getName() + " has no property " + name);
    }
}
