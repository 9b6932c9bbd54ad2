/*
 * Exposes a web listener's thread pool as an MBean named under that listener. createMBean takes
 * the server name and listener name from the parent's key properties. getstats has the
 * ThreadPoolManager fill one shared stats holder and returns that holder's value object, so
 * getstats is synchronized.
 */
package jeus.servlet.management;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.management.JMXUtility;
import jeus.management.j2ee.servlet.ThreadPoolMoMBean;
import jeus.management.j2ee.servlet.ThreadPoolStatsHolder;
import jeus.servlet.engine.ThreadPoolManager;

/** The MBean of a web thread pool (jeus:j2eeType=ThreadPool), under its listener's MBean. */
public class ThreadPoolMoInternal implements ThreadPoolMoMBean {
    private final ObjectName objectName;
    private final ThreadPoolManager manager;
    private final ThreadPoolStatsHolder stats = new ThreadPoolStatsHolder();

    private ThreadPoolMoInternal(ObjectName objectName, ThreadPoolManager manager) {
        this.objectName = objectName;
        this.manager = manager;
    }

    public static Object createMBean(String name, ObjectName parent, ThreadPoolManager manager) {
        // For a parent with name=http1 and J2EEServer=server1, this passes server1 as the server
        // and adds the key "WebListener=http1".
        return new ThreadPoolMoInternal(JMXUtility.objectName("ThreadPool", name, parent.getKeyProperty("J2EEServer"),
                "WebListener=" + parent.getKeyProperty("name")), manager);
    }

    /**
     * createMBean only builds the object. start must be called to register it, and destroyMBean
     * unregisters it.
     */
    public void start() {
        JMXUtility.register(this, ThreadPoolMoMBean.class, objectName);
    }

    public void destroyMBean() {
        JMXUtility.unregister(objectName);
    }

    @Override
    public synchronized Stats getstats() {
        return manager.updateStats(stats).toValueObject();
    }

    @Override
    public ObjectName getObjectName() {
        return objectName;
    }
}
