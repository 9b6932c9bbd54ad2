/*
 * Implements the add-log-handler console command, which adds a named file handler to one logger of
 * a server or, when no handler name is given, only shows that logger's handlers. getOptions stacks
 * the shared server, logger, handler and file options with permission and chown options. process
 * finds the server, including templates, and its logging entry. It then rejects a name already
 * used by any handler of that logger, fills in a new file handler, and returns a result naming
 * follow-up show commands.
 */
package jeus.tool.console.command.configuration;

import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_DomainConfigurationCommands;
import jeus.tool.console.message.JeusMessage_ServerManagementCommands;
import jeus.util.OS;
import jeus.util.logging.JeusLoggerConfiguration;
import jeus.xml.binding.jeusDD.CommonHandlerType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.HandlerType;
import jeus.xml.binding.jeusDD.LoggingLevelType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SystemLoggingType;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class AddLogHandlerCommand extends AbstractLogHandlerCommand {

	@Override
	public Options getOptions(Options tempOptions) {
		Options options = tempOptions;
		options.addOption(createRequiredServerOption());
		options = appendLoggerAndHandlerOptionAdd(options, false);
		options = appendHandlerOptions(options, 
				"[Dynamic] level of the handler to add", "filter class of the handler to add", "encoding of the handler to add");
		
		options = appendOptions(options);
		
		OptionBuilder.withArgName(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._506));
		OptionBuilder.hasArg();
		OptionBuilder.withDescription(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._507));
		// Unlike the domain log command's perm/own pair, these two options have only the short
		// names permission and chown, and each always takes a value.
		options.addOption(OptionBuilder.create("permission"));

		OptionBuilder.withArgName(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._508));
		OptionBuilder.hasArg();
		OptionBuilder.withDescription(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._509));
		options.addOption(OptionBuilder.create("chown"));
		
		return options;
	}

	@Override
	public String getName() {
		return "add-log-handler";
	}

	@Override
	public String[] getAliases() {
		return new String[] {"addloghandler", "add-handler", "addhandler"};
	}

	public String getSimpleDescription() {
		return ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._205);
	}

	protected ConfigurationResultWrapper process(DynamicConfigurationOptionParser tempOptionParser, DomainType domainType) throws CommandException {
		// The cast relies on this command being given a LogHandlerOptionParser; any other parser
		// type fails with ClassCastException.
		LogHandlerOptionParser optionParser = (LogHandlerOptionParser) tempOptionParser;
		
		String serverName = optionParser.getServerName();
		String loggerName = optionParser.getLoggerName();
		String handlerName = optionParser.getHandlerName();
		Level level = optionParser.getHandlerLevel();
		String filterClass = optionParser.getFilterClass();
		String encoding = optionParser.getEncoding();
		
		String fileName = optionParser.getFileName();
		// Wrapper types let null mean the option was not given, and each null value leaves the
		// matching field unset on the new handler below.
		Boolean enableRotation = optionParser.isEnableRotation();
		Integer rotationCount = optionParser.getRotationCount();
		String rotationDir = optionParser.getRotationDir();
		Integer validDay = optionParser.getValidDay();
		Integer validHour = optionParser.getValidHour();
		Integer validSize = optionParser.getValidSize();
		Integer bufferSize = optionParser.getBufferSize();
		Boolean append = optionParser.isAppend();
		String permission = optionParser.getPermission();
		String chown = optionParser.getChown();
		
		ServerType serverType = AbstractConfigurationCommand.findServerTypeIncludingServerTemplate(serverName, domainType);
		SystemLoggingType systemLoggingType = findSystemLoggingType(loggerName, serverType);
		
		HandlerType handlerType = systemLoggingType.getHandler();
		// A logger without a handler block gets a fresh, empty one. It joins the configuration
		// only when setHandler runs in the add branch, so the show branch never attaches it.
		if (handlerType == null) {
			handlerType = objectFactory.createHandlerType();
		}
		List<CommonHandlerType> handlerTypeList =  JeusLoggerConfiguration.getLoggerHandlers(handlerType);
		
		// Checks the name against every handler returned for the logger. Without a handler name
		// the loop never throws, because the condition needs a non-null name.
		for (CommonHandlerType commonHandlerType : handlerTypeList) {
			if (handlerName != null && handlerName.equals(commonHandlerType.getName())) {
				throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._206, handlerName, loggerName));
			}
		}
		
		ConfigurationResultWrapper configResult = new ConfigurationResultWrapper(this);
		if (handlerName != null) {
			configResult.setAction(Action.ADD);
			configResult.setConfigName(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._224, loggerName, serverName));
			
			FileHandlerType fileHandlerType = objectFactory.createFileHandlerType();
			// The new handler is put in the list first and filled in afterwards; the setters below
			// change this same object.
			handlerType.getFileHandler().add(fileHandlerType);
			
			fileHandlerType.setName(handlerName);
			// The level is converted by name, e.g. Level.FINE gives FINE, which
			// LoggingLevelType.fromValue must accept.
			if (level != null) { fileHandlerType.setLevel(LoggingLevelType.fromValue(level.getName())); }
			if (filterClass != null) { fileHandlerType.setFilterClass(filterClass); }
			if (encoding != null) { fileHandlerType.setEncoding(encoding); }
			if (fileName != null) { fileHandlerType.setFileName(fileName);}
			if (enableRotation != null) { fileHandlerType.setEnableRotation(enableRotation);}
			if (rotationCount != null) { fileHandlerType.setRotationCount(rotationCount);}
			if (rotationDir != null) { fileHandlerType.setRotationDir(rotationDir);}
			// Only one validity criterion is kept, checked in the order day, hour, size: given
			// validDay 1 and validSize 1024, only validDay is set and the size is dropped.
			if (validDay != null) { fileHandlerType.setValidDay(validDay); }
			else if (validHour != null) { fileHandlerType.setValidHour(validHour); }
			else if (validSize != null) { fileHandlerType.setValidSize(validSize); }
			if (bufferSize != null) { fileHandlerType.setBufferSize(bufferSize);}
			if (append != null) { fileHandlerType.setAppend(append);}
			if (permission != null) {
				// Permissions are refused on Windows before any format check runs.
				if (OS.isWindows())
					throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._236));

				// fromString accepts only the nine-character rwx form, e.g. rw-r----- passes while
				// 640 throws IllegalArgumentException, which becomes a command error. The parsed
				// set is discarded and the original string is what gets stored.
				try { PosixFilePermissions.fromString(permission); }
				catch (IllegalArgumentException e) {
					throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._237));
				}

				fileHandlerType.setPermission(permission);
			}
			if (chown != null) { fileHandlerType.setChown(chown); }		
			
			// Needed when the handler block was created above; for an existing block it sets the
			// same object again.
			systemLoggingType.setHandler(handlerType);
			
			// Follow-up show commands are recorded in order: list-handlers first, then this
			// command's own name.
			configResult.addShowCommand(new ListHandlersCommand().getName());
			configResult.addShowCommand(getName());
		} else {
			configResult.setAction(Action.SHOW);
			configResult.setConfigName(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._215, loggerName, serverName));
			Map<String, Object> configValues = new LinkedHashMap<>();
			configResult.setCurrentConfigs(configValues);
			// When the logger has no handler block, the map stays empty and the SHOW result lists
			// no handlers.
			if (systemLoggingType.isSetHandler()) {
				configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._218), getFileHandlerList(systemLoggingType));
				configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._219), getOtherHandlerList(systemLoggingType));
			}
		}
		
		return configResult;
	}
}
