/*
 * Runs a server's web engine as a lifecycle service. startService reads the server configuration
 * and opens one HTTP listener per configured entry, each with its worker pool and MBean; it then
 * registers the engine MBean, schedules the thread-pool and class-reload monitors, and publishes
 * the instance last. stopService undoes these steps, and it is also the cleanup path when a
 * listener fails to start. Deployment fills the context table through addContext and
 * removeContext. findContext reads that table for each request, and each monitor run receives a
 * fresh snapshot of it.
 */
package jeus.servlet.common;

import static jeus.servlet.logger.message.JeusMessage_WebContainer0.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.management.ObjectName;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.Server;
import jeus.management.JMXUtility;
import jeus.server.service.JeusLifeCycleService;
import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.JeusListener;
import jeus.servlet.connection.http.HttpListener;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebContext;
import jeus.servlet.engine.descriptor.HttpConnectionDescriptor;
import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;
import jeus.servlet.engine.descriptor.WebContainerDescriptor;
import jeus.servlet.loader.ClassLoaderManager;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.management.WebEngineMo;
import jeus.servlet.property.ContainerProperties;
import jeus.util.JeusException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.xml.binding.jeusDD.HttpListenerType;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.WebContainerType;

/**
 * The web engine of a server: its HTTP listeners with their worker pools, the thread-pool monitor,
 * the context table, and the MBeans of the engine and its pools.
 */
public class WebContainerManager implements JeusLifeCycleService {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");
    private static final byte[] CONTINUE_100 = "HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * How long, in ms, stopService lets each listener's workers finish after that listener's
     * selector thread has ended.
     */
    private static final long STOP_WAIT = 10000;

    /**
     * Set as the last step of startService and cleared as the first step of stopService, so
     * getInstance gives null before the engine has fully started and after it begins stopping;
     * volatile, so other threads see each change.
     */
    private static volatile WebContainerManager instance;

    private boolean startOnBoot = true;
    private String domainName;
    private String engineName;
    private WebContainerDescriptor webContainerDescriptor;
    private final List<JeusListener> listeners = new ArrayList<>();
    /**
     * Maps a listener id to that listener's pool managers; startHttpListener puts a one-element
     * array for each listener.
     */
    private final Map<String, ThreadPoolManager[]> threadPoolManagers = new ConcurrentHashMap<>();
    /** The deployed contexts by context path ("/hello"); the deployment fills it. */
    private final Map<String, WebContext> contexts = new ConcurrentHashMap<>();
    private Future<?> threadPoolCheck;
    private ClassLoaderManager classLoaderManager;
    private Future<?> classReloadCheck;
    private WebEngineMo webEngineMo;
    private final ContainerProperties containerProperties = new ContainerProperties();

    public static WebContainerManager getInstance() {
        return instance;
    }

    @Override
    public String getServiceName() {
        return "web engine";
    }

    @Override
    public void startService() throws JeusException {
        JEUSConfigurationRoot configuration = JEUSConfigurationRoot.getInstance();
        ServerType serverType = configuration.getServerType();
        domainName = configuration.getDomainDescriptor().getDomainName();
        engineName = serverType.getName();
        // A server without a web engine section runs with a default one, so the descriptor and
        // getMonitoringPeriod always have a configuration to read.
        WebContainerType webEngine = serverType.isSetWebEngine() ? serverType.getWebEngine() : new WebContainerType();
        webContainerDescriptor = new WebContainerDescriptor(webEngine);
        try {
            for (HttpListenerType listenerType : webEngine.getHttpListener()) {
                startHttpListener(serverType, new HttpConnectionDescriptor(listenerType));
            }
        } catch (Exception e) {
            // Stops the listeners that did start before the failure; a JeusException goes up as it
            // is, and any other exception is wrapped with its text.
            stopService();
            throw e instanceof JeusException ? (JeusException) e : new JeusException(e.toString(), e);
        }
        webEngineMo = new WebEngineMo(engineName);
        webEngineMo.start();
        // The monitors are scheduled only after every listener is up, so a failed start leaves no
        // periodic job behind.
        threadPoolCheck = schedule(new ThreadPoolMonitor(this), getMonitoringPeriod(0));
        classLoaderManager = new ClassLoaderManager(Server.getRootClassLoader());
        classReloadCheck = schedule(classLoaderManager, getMonitoringPeriod(1));
        instance = this;
    }

    /** Runs the monitor every period ms with the contexts deployed at that moment. */
    private Future<?> schedule(Monitor monitor, long period) {
        return ManagedThreadPoolFactory.getSystemThreadPool().scheduleAtFixedRate(() -> {
            try {
                // Each run gets a new list of the contexts deployed at that moment that are
                // Context instances; contexts added or removed during the run do not change it.
                monitor.doJob(contexts.values().stream().filter(Context.class::isInstance).map(Context.class::cast).toList());
            } catch (RuntimeException e) {
                // A runtime failure in one run is logged with the monitor's name instead of being
                // thrown out of the scheduled task.
                logger.log(JeusMessage_WebContainer1._2457_LEVEL, JeusMessage_WebContainer1._2457, monitor.getName(), e);
            }
        }, period);
    }

    private void startHttpListener(ServerType serverType, HttpConnectionDescriptor descriptor) throws Exception {
        ListenerType serverListener = null;
        // There is no break, so if several server listeners share the referenced name, the last
        // one wins.
        for (ListenerType listener : serverType.getListeners().getListener()) {
            if (listener.getName().equals(descriptor.getServerListenerRef())) {
                serverListener = listener;
            }
        }
        if (serverListener == null) {
            throw new JeusException(JeusMessageBundles.getMessage(_1009, descriptor.getListenerId(), descriptor.getServerListenerRef()));
        }
        // Without a listen address, the channel binds the port on all local addresses.
        InetSocketAddress address = serverListener.getListenAddress() == null
                ? new InetSocketAddress(serverListener.getListenPort())
                : new InetSocketAddress(serverListener.getListenAddress(), serverListener.getListenPort());
        HttpListener listener = new HttpListener(this, descriptor, address);
        // The listener is added before start, so stopService also stops a listener whose start
        // failed.
        listeners.add(listener);
        threadPoolManagers.put(descriptor.getListenerId(), new ThreadPoolManager[]{listener.getThreadPoolManager()});
        listener.start();
        ObjectName listenerName = JMXUtility.objectName("WebListener", descriptor.getListenerId(), engineName);
        listener.getThreadPoolManager().registerMBean(() -> listenerName);
        ThreadPoolDescriptor pool = descriptor.getThreadPoolDescriptor();
        // Logs the address the channel actually bound: if port 0 is configured, this is the port
        // the system chose.
        logger.log(_1000_LEVEL, _1000, descriptor.getListenerId(), listener.getAddress(), pool.getMinThreadNum(), pool.getMaxThreadNum());
    }

    @Override
    public void stopService() {
        // Cleared first, so callers of getInstance stop getting this engine while it shuts down.
        instance = null;
        if (threadPoolCheck != null) {
            // false: a monitor run already in progress finishes instead of being interrupted.
            threadPoolCheck.cancel(false);
            threadPoolCheck = null;
        }
        if (classReloadCheck != null) {
            classReloadCheck.cancel(false);
            classReloadCheck = null;
            // The class loader manager is destroyed only if its reload check was scheduled, that
            // is, after a complete start.
            classLoaderManager.destroy();
        }
        if (webEngineMo != null) {
            webEngineMo.stop();
            webEngineMo = null;
        }
        try {
            for (JeusListener listener : listeners) {
                // Each listener gets up to STOP_WAIT ms for its workers; an interrupt ends the
                // loop and restores the thread's interrupt status.
                listener.stop(STOP_WAIT);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        listeners.clear();
        threadPoolManagers.clear();
    }

    @Override
    public boolean isStartOnBoot() {
        return startOnBoot;
    }

    @Override
    public void setStartOnBoot(boolean startOnBoot) {
        this.startOnBoot = startOnBoot;
    }

    public void addContext(String contextPath, WebContext context) {
        contexts.put(contextPath, context);
    }

    public void removeContext(String contextPath) {
        contexts.remove(contextPath);
    }

    /** The context whose path is the longest prefix (whole path segments) of uri; null if none. */
    public WebContext findContext(String uri) {
        String path = findContextPath(uri);
        return path == null ? null : contexts.get(path);
    }

    /** The path of the context that findContext finds for uri; null if none. */
    public String findContextPath(String uri) {
        // Drops one trailing segment per step. With contexts "/" and "/app", "/app/x/y.jsp" tries
        // "/app/x/y.jsp" and "/app/x", then finds "/app". "/application" tries itself, then the
        // empty path, which is looked up as "/". The loop ends because each step shortens the path
        // until it is empty.
        for (String path = uri; ; path = path.substring(0, Math.max(path.lastIndexOf('/'), 0))) {
            // The root context is stored under "/", so the empty remainder maps to it.
            String key = path.isEmpty() ? "/" : path;
            if (contexts.containsKey(key)) {
                return key;
            } else if (path.isEmpty()) {
                // Reached only after "/" itself was not found.
                return null;
            }
        }
    }

    /** The period (ms) of the engine's periodic checks of the given kind: 0 the thread-pool check, 1 the class reload check. */
    public long getMonitoringPeriod(int kind) {
        // Any kind other than 0 gives the class reload period.
        return kind == 0 ? webContainerDescriptor.getContainerMonitorDescriptor().getThreadPoolCheckPeriod()
                : webContainerDescriptor.getContainerMonitorDescriptor().getClassReloadCheckPeriod();
    }

    /** Builds the class loaders of the web contexts and reloads them when their classes change. */
    public ClassLoaderManager getClassLoaderManager() {
        return classLoaderManager;
    }

    public WebContainerDescriptor getWebContainerDescriptor() {
        return webContainerDescriptor;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getEngineName() {
        return engineName;
    }

    public byte[] get100ContinueByteArray() {
        return CONTINUE_100;
    }

    public Map<String, ThreadPoolManager[]> getThreadPoolManagersMap() {
        return threadPoolManagers;
    }

    public ContainerProperties getContainerProperties() {
        return containerProperties;
    }

    /** Unloads JSP servlets past MAX_JSPCOUNT: this engine has no JSP engine, so none is loaded. */
    public void checkJspWrapperCount() {
    }
}
