package jeus.servlet.management;

import javax.management.ObjectName;

/** The MBean of a web listener, parent of its thread pool's MBean; the statistics issue provides it. */
public interface WebListenerMoInternal {
    ObjectName getObjectName();
}
