package jeus.servlet.management;

import javax.management.ObjectName;

import jeus.servlet.engine.ThreadPoolManager;

/**
 * The MBean of a web thread pool. The statistics issue creates and registers it; until then no
 * listener MBean exists, so ThreadPoolManager.registerMBean never comes this far.
 */
public abstract class ThreadPoolMoInternal {
    public static Object createMBean(String name, ObjectName parent, ThreadPoolManager manager) throws Exception {
        throw new UnsupportedOperationException("thread-pool MBeans are not available yet");
    }

    public abstract void start();

    public abstract void destroyMBean();
}
