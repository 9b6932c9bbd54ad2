/*
 * main parses the command line and hands off to boot, which loads the domain configuration, finds
 * the base listener and builds the Server. It publishes the server in the static instance and the
 * current-server environment, applies logging, then calls start. start opens the base port and
 * routes the JMX protocol byte to the socket factory. It then registers the MBean, enrols every
 * domain server as a group member, and starts the boot services, recording each in started.
 * shutdown walks started to undo whatever start reached, so it also serves as the rollback for a
 * failed boot.
 */
package jeus.server;

import static jeus.util.message.JeusMessage_Server.*;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import jeus.deploy.archivist.FileArchive;
import jeus.deploy.deployer.DeploymentAdministrator;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.jndi.jns.JNSContext;
import jeus.management.remote.JeusClientSocketFactory;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.management.remote.JeusServerSocketFactory;
import jeus.server.service.JDBCResourceService;
import jeus.server.classloader.ApplicationRootClassLoader;
import jeus.server.service.JeusLifeCycleService;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.CommandExecutor;
import jeus.tool.console.model.Result;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.servlet.common.WebContainerManager;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.JeusLoggerConfiguration;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.ServersType;

/**
 * A server of a domain: loads the domain configuration, opens the base port with the JMX connector
 * on it, then starts the lifecycle services in order.
 * Usage: Server -domain <domain> -server <server> [-u <user> -p <password>] [-standby]
 */
public class Server extends NotificationBroadcasterSupport implements ServerMBean {
    private static final JeusLogger logger = JeusLogger.getLogger("jeus.server");
    /**
     * Created once when the class loads, so every application class loader in the JVM shares this
     * one parent regardless of how many servers boot.
     */
    private static final ApplicationRootClassLoader rootClassLoader = new ApplicationRootClassLoader(Server.class.getClassLoader());

    /**
     * Set by boot before start, so code running during start can reach the server through
     * getInstance; shutdown clears it only while it still points at the server being stopped.
     */
    private static volatile Server instance;

    private final String domainName;
    private final String serverName;
    /**
     * When true, start skips the deployment administrator and getState reports STANDBY.
     */
    private final boolean standby;
    /**
     * The base listener's port, reused for the JMX socket factory and the current-server
     * environment.
     */
    private final int listenPort;
    /** The lifecycle services in boot order: configuration manager, JDBC resources, group management, web engine. */
    private final List<JeusLifeCycleService> services = new ArrayList<>(List.of(
            new ConfigurationManagerAgentService(),
            JDBCResourceService.getInstance(),
            JEUSGroupManagementService.getInstance(),
            new WebContainerManager()));
    /**
     * Services that actually started, newest first, so iterating it stops them in reverse boot
     * order; a service whose startService throws is never added and so never stopped.
     */
    private final List<JeusLifeCycleService> started = new ArrayList<>();
    /**
     * These three stay null until start reaches them and are reset to null by shutdown, which
     * checks each one so a partial start can be undone.
     */
    private BaseUnifiedTransportServer baseUnifiedTransportServer;
    private JeusServerSocketFactory jmxSocketFactory;
    private ObjectName objectName;
    /** Takes a server removed from the domain out of the clustering members. */
    private final Observer removedServers = new Observer() {
        @Override
        public String getQuery() {
            return "servers";
        }

        @Override
        public void update(Observable observable, Object oldValue, Object newValue) {
            // Names still in the domain after the change; an old server missing here was removed,
            // e.g. old list a, b, c against current names a, c removes only b from the members.
            Collection<String> names = new JEUSDomainDescriptor((DomainType) observable.getRootObject()).getAllServerNames();
            for (ServerType removed : ((ServersType) oldValue).getServer()) {
                if (!names.contains(removed.getName())) {
                    JEUSGroupManagementService.removeMember(removed.getName());
                }
            }
        }
    };

    /**
     * Private, so boot is the only way to create a server.
     */
    private Server(String domainName, String serverName, boolean standby, int listenPort) {
        this.domainName = domainName;
        this.serverName = serverName;
        this.standby = standby;
        this.listenPort = listenPort;
    }

    /**
     * -domain and -server are required; the -u and -p values are parsed but never read here.
     */
    public static void main(String[] args) {
        Options options = new Options();
        options.addRequiredOption("domain", null, true, "domain name");
        options.addRequiredOption("server", null, true, "server name");
        options.addOption("u", true, "user name (not checked)");
        options.addOption("p", true, "password (not checked)");
        options.addOption("standby", false, "start the services but not the applications");
        CommandLine line;
        try {
            line = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            System.err.println("usage: startServer -domain <domain> -server <server> [-u <user> -p <password>] [-standby]");
            // Exit code 2 means a bad command line and 1 a failed boot; the return keeps line
            // definitely assigned for the code below.
            System.exit(2);
            return;
        }
        Server server;
        try {
            // boot has already logged the failure and shut the server down, so main just exits.
            server = boot(line.getOptionValue("domain"), line.getOptionValue("server"), line.hasOption("standby"));
        } catch (Exception e) {
            System.exit(1);
            return;
        }
        // Registered only after a successful boot, so a failed boot is not shut down a second time
        // by the hook.
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown, "Server-shutdown"));
    }

    /** Boots a server of a domain under jeus.home and prints "<server> RUNNING" (or STANDBY). */
    public static Server boot(String domainName, String serverName, boolean standby) throws Exception {
        try {
            // Loading fails with an exception for an unknown domain or server, which the outer
            // catch logs.
            JEUSConfigurationRoot root = JEUSConfigurationRoot.load(domainName, serverName);
            ServerType serverType = root.getServerType();
            ListenerType base = baseListener(serverType);
            Server server = new Server(domainName, serverName, standby, base.getListenPort());
            // Published before start so services started inside it can find this server through
            // getInstance.
            instance = server;
            // Must precede the logging setup, whose log folder comes from the current server
            // context this call sets.
            JeusEnvironment.setCurrentServer(domainName, serverName, server.listenPort);
            try {
                JeusLoggerConfiguration.apply(root.getDomainDescriptor().getDomainType(), serverType,
                        new File(JeusEnvironment.currentServerContext().getServerHome(), "logs"));
                server.start(base.getListenAddress());
            } catch (Exception e) {
                // Rolls back whatever start got done, then rethrows the original failure.
                server.shutdown();
                throw e;
            }
            // Prints RUNNING or STANDBY, taken from getState.
            System.out.println(serverName + " " + server.getState());
            return server;
        } catch (Exception e) {
            // Every boot failure, including a configuration that cannot load, is logged once here
            // before being rethrown.
            logger.log(_3_LEVEL, _3, serverName, e.toString(), e);
            throw e;
        }
    }

    /**
     * Linear search by name over the listeners; when names repeat, the first match wins.
     */
    private static ListenerType baseListener(ServerType serverType) {
        for (ListenerType listener : serverType.getListeners().getListener()) {
            if (listener.getName().equals(serverType.getListeners().getBase())) {
                return listener;
            }
        }
        throw new IllegalArgumentException("no base listener " + serverType.getListeners().getBase()
                + " in server " + serverType.getName());
    }

    private void start(String listenAddress) throws Exception {
        baseUnifiedTransportServer = new BaseUnifiedTransportServer(
                listenAddress == null ? null : InetAddress.getByName(listenAddress), listenPort);
        logger.log(_1_LEVEL, _1, serverName, domainName, baseUnifiedTransportServer.getAddress());
        jmxSocketFactory = new JeusServerSocketFactory(listenPort);
        // Connections whose first byte is the JMX protocol byte go to the socket factory; any
        // other byte without a handler is closed by the base server.
        baseUnifiedTransportServer.register(JeusClientSocketFactory.PROTOCOL, jmxSocketFactory::accept);
        String host = listenAddress == null ? "localhost" : listenAddress;
        // A host name already set as a system property is kept; otherwise RMI advertises the
        // listen address, or localhost when listening everywhere.
        if (System.getProperty("java.rmi.server.hostname") == null) {
            System.setProperty("java.rmi.server.hostname", host);
        }
        logger.log(_2_LEVEL, _2, jmxSocketFactory.startConnector(host));
        // Matches the name ServerMBean documents, so JMX clients can find the server by its name.
        objectName = new ObjectName("jeus:j2eeType=J2EEServer,name=" + serverName);
        ManagementFactory.getPlatformMBeanServer().registerMBean(this, objectName);
        JNSContext.install();

        DomainType domainType = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
        // Every server of the domain, this one included, becomes a group member before SCF is
        // initialised.
        for (ServerType serverType : domainType.getServers().getServer()) {
            JEUSGroupManagementService.addMember(serverType.getName(), serverType);
        }
        // Added before the services start and removed again in shutdown.
        ConfigurationManagerAgentService.addDomainListener(removedServers);
        JEUSGroupManagementService.initializeSCF(JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor(),
                serverName.equals(domainType.getAdminServerName()));
        for (JeusLifeCycleService service : services) {
            // Services not started on boot are skipped and not recorded in started.
            if (service.isStartOnBoot()) {
                service.startService();
                started.add(0, service);
            }
        }
        // Deployment starts last and, being added at the front, is stopped first.
        if (!standby) {
            DeploymentAdministrator deploymentAdministrator = DeploymentAdministrator.getInstance();
            deploymentAdministrator.startService();
            started.add(0, deploymentAdministrator);
        }
    }

    /** Stops the started services in reverse order, then the JMX connector and the base port. */
    public synchronized void shutdown() {
        for (JeusLifeCycleService service : started) {
            try {
                service.stopService();
            } catch (Exception e) {
                logger.log(_4_LEVEL, _4, service.getServiceName(), e.toString(), e);
            }
        }
        started.clear();
        ConfigurationManagerAgentService.removeDomainListener(removedServers);
        try {
            // Undoes start in reverse: MBean first, then the JMX connector, then the base port.
            if (objectName != null) ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
            if (jmxSocketFactory != null) jmxSocketFactory.stopConnector();
            if (baseUnifiedTransportServer != null) baseUnifiedTransportServer.close();
        } catch (Exception e) {
            logger.log(_4_LEVEL, _4, "JMX", e.toString(), e);
        }
        // Cleared so a later shutdown skips these steps.
        objectName = null;
        jmxSocketFactory = null;
        baseUnifiedTransportServer = null;
        System.out.println(serverName + " STOPPED");
        JeusLoggerConfiguration.release();
        // Only the server still published is cleared, so stopping a stale server leaves a newer
        // instance and its environment in place.
        if (instance == this) {
            instance = null;
            JeusEnvironment.setCurrentServer(null, null, 0);
        }
    }

    public static Server getInstance() {
        return instance;
    }

    /** The running server as the MBean that sends the server's notifications. */
    public static Server getMBeanInstance() {
        // Returns the same object as getInstance.
        return instance;
    }

    public void sendNotification(String type, String message, Object userData) {
        J2EEManagedObjectSupport.send(this, objectName, type, message, userData);
    }

    /** The parent of the applications' class loaders. */
    public static ApplicationRootClassLoader getRootClassLoader() {
        return rootClassLoader;
    }

    /** Where files generated for deployed applications are, under the server's runtime folder. */
    public FileArchive getGeneratedDirHome() {
        // A new archive on each call, built from the current server context at call time.
        return new FileArchive(new File(JeusEnvironment.currentServerContext().getServerHome(), "generated"));
    }

    public BaseUnifiedTransportServer getBaseUnifiedTransportServer() {
        // Null before start and after shutdown.
        return baseUnifiedTransportServer;
    }

    public int getListenPort() {
        return listenPort;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public String getDomainName() {
        return domainName;
    }

    @Override
    public Result execute(String[] commandLine) throws CommandException {
        // Runs the console command in this server's JVM; JMX clients reach it through ServerMBean.
        return CommandExecutor.execute(commandLine);
    }

    @Override
    public String getState() {
        // Depends only on the standby flag, not on whether start finished.
        return standby ? "STANDBY" : "RUNNING";
    }
}
