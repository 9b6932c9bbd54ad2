/*
 * Lets session-related console commands reach the management beans of any server in the domain. A
 * command resolves its target with getTargetName. getMBeanServerConnection then returns either the
 * local platform MBean server or a cached JMX connection to the target's base listener. The typed
 * getters query MBean names over that connection and wrap each one as a proxy. The connector cache
 * is static, so all command instances and all runs share a connection until a probe finds it dead,
 * and handleThrowable turns any failure into the CommandException the executor reports.
 */
package jeus.tool.console.command.web;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.j2ee.WebModuleMBean;
import jeus.management.j2ee.servlet.SessionContainerMoMBean;
import jeus.management.j2ee.servlet.ThreadPoolMoMBean;
import jeus.management.j2ee.servlet.WebEngineMoMBean;
import jeus.management.remote.JeusClientSocketFactory;
import jeus.tool.console.command.Command;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_Console;
import jeus.tool.console.util.ConsoleUtil;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.ServerType;

/** A console command on the web engine's sessions: it reads the web engine MBeans of this or another server. */
public abstract class AbstractSessionCommand implements Command {
    /**
     * getTargetName looks the value up by this option's name, so any option registered under the
     * name "server", including one a subclass builds itself, is read through it.
     */
    protected static final Option OPTION_SERVER = Option.builder("server").hasArg().argName("name")
            .desc("The server to show (default: this server).").build();
    protected static final Option OPTION_CONTEXT = Option.builder("context").hasArg().argName("context")
            .desc("The context path of a web module.").build();

    /** JMX connections to the other servers of the domain, kept while they work. */
    private static final Map<String, JMXConnector> connectors = new ConcurrentHashMap<>();

    protected static String getMessage(int msg, Object... args) {
        return ConsoleMessageBundle.getMessage(msg, args);
    }

    /** Always throws: the failure as a CommandException. */
    protected void handleThrowable(Throwable th) throws CommandException {
        // A CommandException is rethrown as it is, so its message is not wrapped a second time.
        if (th instanceof CommandException) {
            throw (CommandException) th;
        }
        // Falls back to toString when the message is null, e.g. a bare NullPointerException
        // becomes "java.lang.NullPointerException"; the original throwable is not attached as a
        // cause.
        throw new CommandException(th.getMessage() == null ? th.toString() : th.getMessage());
    }

    /** Whether the console is attached to the domain's admin server. */
    protected boolean isAdminServer() {
        // Reads the admin server name from the domain descriptor, not from the runtime descriptor
        // that getMBeanServerConnection uses for its server lookup.
        return JeusEnvironment.getCurrentServerName().equals(
                JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType().getAdminServerName());
    }

    /** The -server value, else this server. */
    protected String getTargetName(CommandLine cli) {
        // Without -server the current server's own name comes back, which sends
        // getMBeanServerConnection down its local path.
        return cli.getOptionValue(OPTION_SERVER.getOpt(), JeusEnvironment.getCurrentServerName());
    }

    /** This server's MBeanServer, or a JMX connection to the base port of server. */
    protected MBeanServerConnection getMBeanServerConnection(String server) throws IOException, CommandException {
        // The local server is served by the platform MBean server directly, with no JMX connection
        // and no cache entry.
        if (server.equals(JeusEnvironment.getCurrentServerName())) {
            return ManagementFactory.getPlatformMBeanServer();
        }
        JMXConnector connector = connectors.get(server);
        if (connector != null) {
            try {
                // getConnectionId throws IOException once the connection is closed or broken, so
                // calling it probes the cached connector before it is reused.
                connector.getConnectionId();
                return connector.getMBeanServerConnection();
            } catch (IOException e) {
                // A dead connector is dropped, and control falls through to open a fresh one
                // below.
                connectors.remove(server);
            }
        }
        // The server is looked up in the runtime domain descriptor; an unknown name gives console
        // message _3 with the server name.
        ServerType serverType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getServerType(server);
        if (serverType == null) {
            throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_Console._3, server));
        }
        for (ListenerType listener : serverType.getListeners().getListener()) {
            // Only the listener whose name equals the configured base listener is used, and a
            // listener with no address is reached at localhost.
            if (listener.getName().equals(serverType.getListeners().getBase())) {
                connector = JeusClientSocketFactory.connect(listener.getListenAddress() == null ? "localhost" : listener.getListenAddress(),
                        listener.getListenPort(), null, null);
            }
        }
        // The new connector replaces any entry for this server, so the next call for it reuses the
        // connection.
        connectors.put(server, connector);
        return connector.getMBeanServerConnection();
    }

    /**
     * Returns the first web engine in ObjectName order; if the query matches none, get(0) throws
     * IndexOutOfBoundsException.
     */
    protected WebEngineMoMBean getWebEngineMBean(String server) throws Exception {
        return getMBeans(server, "WebEngine", WebEngineMoMBean.class).get(0);
    }

    /** The web modules of server; engine is its web engine. */
    protected List<WebModuleMBean> getWebModuleMBeans(WebEngineMoMBean engine, String server) throws Exception {
        return getMBeans(server, "WebModule", WebModuleMBean.class);
    }

    protected List<ThreadPoolMoMBean> getThreadMoMBeans(String server) throws Exception {
        return getMBeans(server, "ThreadPool", ThreadPoolMoMBean.class);
    }

    protected List<SessionContainerMoMBean> getSessionContainerMoMBeanList(String server) throws Exception {
        return getMBeans(server, "SessionContainer", SessionContainerMoMBean.class);
    }

    /** Proxies of server's MBeans of j2eeType, by name. */
    private <T> List<T> getMBeans(String server, String j2eeType, Class<T> type) throws Exception {
        MBeanServerConnection connection = getMBeanServerConnection(server);
        List<T> mbeans = new ArrayList<>();
        // Example: server "server1" and type "ThreadPool" give the pattern
        // "jeus:j2eeType=ThreadPool,J2EEServer=server1,*", which allows any further key
        // properties. The TreeSet sorts the names, so the list order is stable from call to call.
        for (ObjectName name : new TreeSet<>(connection.queryNames(new ObjectName("jeus:j2eeType=" + j2eeType + ",J2EEServer=" + server + ",*"), null))) {
            // Each proxy forwards every getter call over the connection, so values are read live
            // when used, not when the list is built.
            mbeans.add(JMX.newMBeanProxy(connection, name, type));
        }
        return mbeans;
    }

    protected String getStringResult(Map<String, Object> info, String key) {
        return ConsoleUtil.toString(info.get(key));
    }
}
