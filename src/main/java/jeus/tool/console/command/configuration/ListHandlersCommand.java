/*
 * Console command list-log-handlers: takes a required server and logger and finds that logger in
 * the editing domain. It returns a SHOW result with two rows: the file handler names and the other
 * handler names. Because the action is SHOW, the inherited run neither saves nor activates the
 * domain.
 */
package jeus.tool.console.command.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_Console;
import jeus.tool.console.message.JeusMessage_ServerManagementCommands;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.SystemLoggingType;

/** Lists the handlers of a logger of a server. */
public class ListHandlersCommand extends AbstractLogHandlerCommand {

    @Override
    public Options getOptions(Options options) {
        // Server and logger are both required, and no handler option is defined for this command.
        Option logger = new Option(LOGGER, true, "name of the logger");
        logger.setRequired(true);
        return options.addOption(createRequiredServerOption()).addOption(logger);
    }

    @Override
    protected ConfigurationResultWrapper process(DynamicConfigurationOptionParser optionParser, DomainType domainType) throws CommandException {
        LogHandlerOptionParser parser = (LogHandlerOptionParser) optionParser;
        // The server is looked up first, so an unknown server fails before the logger is searched;
        // either failure is a CommandException.
        SystemLoggingType systemLoggingType = findSystemLoggingType(parser.getLoggerName(),
                findServerTypeIncludingServerTemplate(parser.getServerName(), domainType));
        ConfigurationResultWrapper configResult = new ConfigurationResultWrapper(this, ConsoleMessageBundle.getMessage(
                JeusMessage_ServerManagementCommands._215, parser.getLoggerName(), parser.getServerName()));
        configResult.setAction(Action.SHOW);
        // A LinkedHashMap keeps the file handlers as the first row and the other handlers as the
        // second; each list prints through its toString, for example [a, b].
        Map<String, Object> configValues = new LinkedHashMap<>();
        configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._218), getFileHandlerList(systemLoggingType));
        configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._219), getOtherHandlerList(systemLoggingType));
        configResult.setCurrentConfigs(configValues);
        return configResult;
    }

    @Override
    public String getName() {
        return "list-log-handlers";
    }

    @Override
    public String[] getAliases() {
        return new String[] {"listloghandlers", "list-handlers", "listhandlers"};
    }

    @Override
    public String getSimpleDescription() {
        return ConsoleMessageBundle.getMessage(JeusMessage_Console._10);
    }
}
