/*
 * Registers a server's web engine as an MBean and owns its SessionContainerMo. start registers the
 * engine and then the container, and stop unregisters them in reverse order. getContextByName asks
 * the static registry in WebModuleMo, so it returns null for a context that is not registered
 * there. getstats samples the JVM's memory when it is called.
 */
package jeus.servlet.management;

import static jeus.management.j2ee.servlet.WebEngineStatsImpl.*;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.management.JMXUtility;
import jeus.management.j2ee.servlet.WebEngineMoMBean;
import jeus.management.j2ee.servlet.WebEngineStatsImpl;
import jeus.management.j2ee.statistics.StatsHolder;

/** The MBean of a server's web engine (jeus:j2eeType=WebEngine, named after the server), with the engine's session container. */
public class WebEngineMo implements WebEngineMoMBean {
    private final ObjectName objectName;
    private final SessionContainerMo sessionContainer;
    private final StatsHolder stats = new StatsHolder();

    public WebEngineMo(String serverName) {
        objectName = JMXUtility.objectName("WebEngine", serverName, serverName);
        // The session container is built here, so it reads the domain descriptor when the engine
        // MBean is constructed rather than at start.
        sessionContainer = new SessionContainerMo(serverName);
    }

    public void start() {
        JMXUtility.register(this, WebEngineMoMBean.class, objectName);
        sessionContainer.start();
    }

    public void stop() {
        sessionContainer.stop();
        JMXUtility.unregister(objectName);
    }

    @Override
    public ObjectName getObjectName() {
        return objectName;
    }

    @Override
    public ObjectName getContextByName(String contextName) {
        return WebModuleMo.getObjectName(contextName);
    }

    @Override
    public synchronized Stats getstats() {
        // Total and free memory are read from Runtime on each call, so two calls can return
        // different values. Calls are synchronized because they refill the one shared holder.
        Runtime runtime = Runtime.getRuntime();
        return new WebEngineStatsImpl(stats.setCount(TOTAL_MEMORY, "bytes", runtime.totalMemory())
                .setCount(FREE_MEMORY, "bytes", runtime.freeMemory()).getStatisticImplMap());
    }
}
