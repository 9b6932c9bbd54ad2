/*
 * Builds a typed proxy to a remote MBean and turns the unchecked exceptions of proxy creation into
 * a checked JMXManagerException.
 */
package jeus.management;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class ClientSideJMXUtility {
    public static Object getProxy(MBeanServerConnection connection, ObjectName name, Class<?> type, boolean notificationEmitter) throws JMXManagerException {
        try {
            return JMX.newMBeanProxy(connection, name, type, notificationEmitter);
        } catch (RuntimeException e) {
            throw new JMXManagerException(e);
        }
    }
}
