package jeus.servlet.management;

import javax.management.ObjectName;

/**
 * A web listener as the parent of its thread pool's MBean; the web engine names it
 * jeus:j2eeType=WebListener,name=<listener>,J2EEServer=<server>.
 */
public interface WebListenerMoInternal {
    ObjectName getObjectName();
}
