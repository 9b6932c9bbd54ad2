/*
 * Gives a managed object a fixed ObjectName, registration in and removal from the platform
 * MBeanServer, and notification sending. Listeners added through the MBeanServer need createMBean
 * to have run first, while destroyMBean tolerates repeated calls. Notifications from every
 * instance share one static sequence counter.
 */
package jeus.management.j2ee;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import jeus.util.JeusRuntimeException;

/** An MBean of the platform MBeanServer that sends notifications. */
public class J2EEManagedObjectSupport extends NotificationBroadcasterSupport {
    /**
     * Static and atomic, so sequence numbers are unique and rising across all instances and
     * threads, starting at 1.
     */
    private static final AtomicLong sequence = new AtomicLong();

    protected final ObjectName objectName;

    protected J2EEManagedObjectSupport(ObjectName objectName) {
        this.objectName = objectName;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public void createMBean() throws JMException {
        ManagementFactory.getPlatformMBeanServer().registerMBean(this, objectName);
    }

    /** Unregisters the MBean; nothing when it is not registered. */
    public void destroyMBean() {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            // Checking first makes a second destroy, or one before createMBean, do nothing instead
            // of throwing.
            if (mbs.isRegistered(objectName)) {
                mbs.unregisterMBean(objectName);
            }
        } catch (JMException e) {
            throw new JeusRuntimeException(e);
        }
    }

    public void sendNotification(String type, String message, Object userData) {
        send(this, objectName, type, message, userData);
    }

    public static void send(NotificationBroadcasterSupport emitter, ObjectName source, String type, String message, Object userData) {
        Notification notification = new Notification(type, source, sequence.incrementAndGet(), message);
        notification.setUserData(userData);
        emitter.sendNotification(notification);
    }
}
