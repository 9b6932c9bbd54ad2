package jeus.tool.console.command.configuration;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.tool.console.command.Command;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_Console;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.ServerType;

/** A command that reads or edits the domain configuration. */
public abstract class AbstractConfigurationCommand implements Command {
    protected static final ObjectFactory objectFactory = new ObjectFactory();

    /** The domain has no server templates: this finds a server by name. */
    public static ServerType findServerTypeIncludingServerTemplate(String serverName, DomainType domainType) throws CommandException {
        ServerType serverType = new JEUSDomainDescriptor(domainType).getServerType(serverName);
        if (serverType == null) {
            throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_Console._3, serverName));
        }
        return serverType;
    }
}
