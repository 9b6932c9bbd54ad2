/*
 * Console command start-server: looks up the server in the domain descriptor and requires it to
 * name a node. It then asks that node, through NodeTaskHandler, to start the server as a managed
 * server pointed back at this administration server's address. The console's user and password
 * come from the calling Subject and are passed along. The result is one table row holding the
 * state the start returned and the version reported for the node.
 */
package jeus.tool.console.command.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.xml.bind.JAXBException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.node.Node;
import jeus.node.NodeTaskHandler;
import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeTaskCommandException;
import jeus.server.Server;
import jeus.server.admin.ManagedServerState;
import jeus.tool.console.command.Command;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_Console;
import jeus.tool.console.message.JeusMessage_NodeCommands;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;
import jeus.tool.console.template.TableTemplate;
import jeus.xml.binding.jeusDD.ServerType;

/** Starts a server on the node it is bound to, with the console's user and password. */
public class StartServerCommand implements Command {
    private static final String SERVER = "server";

    @Override
    public String getName() {
        return "start-server";
    }

    @Override
    public String[] getAliases() {
        return new String[0];
    }

    @Override
    public String getSimpleDescription() {
        return ConsoleMessageBundle.getMessage(JeusMessage_NodeCommands._1);
    }

    @Override
    public Options getOptions() {
        Option server = new Option(SERVER, true, ConsoleMessageBundle.getMessage(JeusMessage_NodeCommands._2));
        server.setRequired(true);
        return new Options().addOption(server);
    }

    @Override
    public String getSecurity() {
        return getName();
    }

    @Override
    public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
        String serverName = cli.getOptionValue(SERVER);
        // An unknown server and a server without a node are both rejected, each with its own
        // message, before any node is contacted.
        ServerType serverType = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getServerType(serverName);
        if (serverType == null) {
            throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_Console._3, serverName));
        }
        if (serverType.getNodeName() == null) {
            throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_NodeCommands._6, serverName));
        }
        // Credentials are read before the try; when the caller has none, both values are null and
        // are passed on as null.
        String[] credentials = consoleCredentials();
        Server admin = Server.getInstance();
        InetSocketAddress address = admin.getBaseUnifiedTransportServer().getAddress();
        TabularData table = new TabularData();
        try {
            // A wildcard bind address cannot be connected to, so the local host name replaces it;
            // otherwise the host string is used as bound. The address handed to the node is that
            // host, a colon and the port.
            String dasHost = address.getAddress().isAnyLocalAddress() ? InetAddress.getLocalHost().getHostName() : address.getHostString();
            NodeTaskHandler nodeTaskHandler = NodeTaskHandler.getInstance();
            Node node = nodeTaskHandler.getNode(serverType.getNodeName());
            // The time is taken just before the start request and is later passed with the node to
            // getJeusVersion.
            long startedTime = System.currentTimeMillis();
            ManagedServerState state = nodeTaskHandler.startManagedServer(node, dasHost + ":" + address.getPort(),
                    admin.getDomainName(), serverName, credentials[0], credentials[1]);
            table.setHeader(JeusMessage_NodeCommands._3, serverName, node.getNodeName());
            table.addRow(state, nodeTaskHandler.getJeusVersion(node, startedTime));
        } catch (JAXBException | IOException | NodeTaskCommandException | NoSuchNodeException e) {
            throw new CommandException(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        // The two display names match the two values of the row: state first, then version.
        table.setDisplayNames(new int[] {JeusMessage_NodeCommands._4, JeusMessage_NodeCommands._5});
        Result result = new Result();
        result.setTemplate(TableTemplate.class.getName());
        result.setData(new ArrayList<>(List.of(table)));
        return result;
    }

    /** The user and password that the console signed in with; nulls without them. */
    @SuppressWarnings("removal")
    private static String[] consoleCredentials() {
        // Subject.getSubject on the current access control context gives the Subject of an
        // enclosing doAs, or null when there is none.
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject != null) {
            // Returns the first String[] private credential in the set's iteration order; element
            // 0 is used as the user and element 1 as the password.
            for (String[] credentials : subject.getPrivateCredentials(String[].class)) {
                return credentials;
            }
        }
        // With no Subject or no String[] credential, a two-element array of nulls is returned, so
        // the caller can index [0] and [1] without a check.
        return new String[2];
    }
}
