package jeus.servlet.management;

import static jeus.management.j2ee.servlet.WebModuleStatsImpl.*;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.management.JMXUtility;
import jeus.management.j2ee.WebModuleMBean;
import jeus.management.j2ee.servlet.ServletInfo;
import jeus.management.j2ee.servlet.WebModuleStatsImpl;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.util.server.JeusEnvironment;

/**
 * The MBean of a deployed web module (jeus:j2eeType=WebModule), registered by its context name, the
 * context path under which WebContainerManager holds the context ("/hello"). Its requests all go to
 * the servlet that answers from the document root, DEFAULT_SERVLET.
 */
public class WebModuleMo implements WebModuleMBean {
    public static final String DEFAULT_SERVLET = "default";
    private static final Map<String, WebModuleMo> modules = new ConcurrentHashMap<>();

    private final String contextName;
    private final ObjectName objectName;
    private final StatsHolder stats = new StatsHolder();
    private long requestCount;
    private long successfulRequestCount;
    private long processingTime;

    private WebModuleMo(String contextName) {
        this.contextName = contextName;
        objectName = JMXUtility.objectName("WebModule", contextName, JeusEnvironment.getCurrentServerName());
    }

    /** Registers the MBean of the context named contextName, whose requests are counted from now on. */
    public static void register(String contextName) {
        WebModuleMo module = new WebModuleMo(contextName);
        JMXUtility.register(module, WebModuleMBean.class, module.objectName);
        modules.put(contextName, module);
    }

    public static void unregister(String contextName) {
        WebModuleMo module = modules.remove(contextName);
        if (module != null) {
            JMXUtility.unregister(module.objectName);
        }
    }

    /** The MBean of the context named contextName; null if none is registered. */
    public static ObjectName getObjectName(String contextName) {
        WebModuleMo module = modules.get(contextName);
        return module == null ? null : module.objectName;
    }

    /** Counts a request that the context named contextName answered in elapsed ms; nothing if it has no MBean. */
    public static void countRequest(String contextName, boolean successful, long elapsed) {
        WebModuleMo module = modules.get(contextName);
        if (module != null) {
            synchronized (module) {
                module.requestCount++;
                if (successful) {
                    module.successfulRequestCount++;
                    module.processingTime += elapsed;
                }
            }
        }
    }

    @Override
    public synchronized Map<String, ServletInfo> getServlets() {
        Map<String, ServletInfo> servlets = new HashMap<>();
        servlets.put(DEFAULT_SERVLET, new ServletInfo(requestCount, (int) successfulRequestCount, processingTime));
        return servlets;
    }

    @Override
    public synchronized Stats getstats() {
        // no request of this engine is processed asynchronously
        return new WebModuleStatsImpl(stats.setCount(REQUEST_COUNT, "count", requestCount)
                .setCount(SUCCESSFUL_REQUEST_COUNT, "count", successfulRequestCount)
                .setCount(PROCESSING_TIME, "ms", processingTime)
                .setCount(ASYNCHRONOUS_PROCESSING_COUNT, "count", 0).getStatisticImplMap());
    }

    @Override
    public String getContextName() {
        return contextName;
    }
}
