/*
 * Management interface whose permission name getter may throw JMXManagerException.
 */
package jeus.management.j2ee;

import jeus.management.JMXManagerException;

public interface J2EEManagedObjectMBean {
    String getPermissionName() throws JMXManagerException;
}
