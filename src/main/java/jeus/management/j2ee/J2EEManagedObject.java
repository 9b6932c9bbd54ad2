package jeus.management.j2ee;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/** A managed object of the server (JSR-77); all of them live in the platform MBeanServer. */
public class J2EEManagedObject extends J2EEManagedObjectSupport {
    protected J2EEManagedObject(ObjectName objectName) {
        super(objectName);
    }

    public static MBeanServerConnection getMBeanServerConnection() {
        return ManagementFactory.getPlatformMBeanServer();
    }
}
