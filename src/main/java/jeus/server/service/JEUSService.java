/*
 * Base for server services that register themselves with the platform MBean server. Their name is
 * built from a type, a name and the server name. The protected createMBean records the naming
 * fields and registers this object, and destroyMBean removes the registration.
 */
package jeus.server.service;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import jeus.management.JMXManagerException;
import jeus.util.JeusException;

/** A server service that registers itself as an MBean (jeus:j2eeType=<jeusType>,name=<name>,J2EEServer=<server>). */
public abstract class JEUSService {
    protected MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    protected ObjectName parentObjectName;
    protected String myNameString;
    private String jeusType;
    private ObjectName objectName;

    public abstract void createMBean(String srvName, ObjectName parent) throws InstanceAlreadyExistsException;

    /** The permission name of this MBean for access checks. */
    protected abstract String initPermissionName() throws JMXManagerException;

    protected void createMBean(String srvName, String jeusType, ObjectName parent, Object userData, String name) throws InstanceAlreadyExistsException {
        this.jeusType = jeusType;
        this.parentObjectName = parent;
        this.myNameString = name;
        try {
            // With jeusType JDBCResource, name ds1 and server server1 this gives
            // jeus:j2eeType=JDBCResource,name=ds1,J2EEServer=server1.
            objectName = new ObjectName("jeus:j2eeType=" + jeusType + ",name=" + name + ",J2EEServer=" + srvName);
            mbs.registerMBean(this, objectName);
        } catch (InstanceAlreadyExistsException e) {
            // A duplicate name is rethrown as declared; any other JMX failure, including a
            // malformed name, becomes an IllegalStateException.
            throw e;
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getJeusType() {
        return jeusType;
    }

    protected void destroyMBean() throws JeusException {
        // Nothing is registered, so there is nothing to do; objectName is cleared only after a
        // successful unregister, so a failed one can be tried again.
        if (objectName == null) {
            return;
        }
        try {
            mbs.unregisterMBean(objectName);
            objectName = null;
        } catch (JMException e) {
            throw new JeusException(e);
        }
    }
}
