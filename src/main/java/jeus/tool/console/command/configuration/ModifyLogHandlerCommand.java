/*
 * Shows or edits one named log handler of one logger on a server or server template in the domain
 * configuration tree. getOptions builds the accepted flags by layering the parent's shared server,
 * logger, handler and file options and then adding permission and chown. process reads every value
 * from the LogHandlerOptionParser and finds the server, then the logger, then the handler by name.
 * In show mode it fills an ordered map of the handler's current values. In edit mode it copies
 * only the options that were given onto the handler, so any option left out keeps its stored
 * value.
 */
package jeus.tool.console.command.configuration;

import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_CommandDisplayNames;
import jeus.tool.console.message.JeusMessage_DomainConfigurationCommands;
import jeus.tool.console.message.JeusMessage_ServerManagementCommands;
import jeus.util.OS;
import jeus.xml.binding.jeusDD.CommonHandlerType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.HandlerType;
import jeus.xml.binding.jeusDD.LoggingLevelType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SmtpHandlerType;
import jeus.xml.binding.jeusDD.SocketHandlerType;
import jeus.xml.binding.jeusDD.SystemLoggingType;
import jeus.xml.binding.jeusDD.UserHandlerType;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class ModifyLogHandlerCommand extends AbstractLogHandlerCommand
{
	/**
	 * Each append helper returns an Options that is reassigned to the local variable, so callers
	 * must use the returned object rather than assume the argument was changed in place.
	 */
	public Options getOptions(Options options)
	{
		options.addOption(createRequiredServerOption());
		options = appendLoggerAndHandlerOptionModify(options, true);
		options = appendHandlerOptions(options, "[Dynamic] level of the handler to modify",
				"filter class of the handler to modify", "encoding of the handler to modify");
		options = appendOptions(options);

		// Commons CLI's OptionBuilder keeps its settings in static state that create() consumes
		// and resets, so each withArgName/hasArg/withDescription group must end in create() before
		// the next option is started.
		OptionBuilder.withArgName(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._506));
		OptionBuilder.hasArg();
		OptionBuilder.withDescription(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._507));
		options.addOption(OptionBuilder.create("permission"));
		OptionBuilder.withArgName(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._508));
		OptionBuilder.hasArg();
		OptionBuilder.withDescription(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._509));
		options.addOption(OptionBuilder.create("chown"));
		return options;
	}

	@Override
	public String getName()
	{
		return "modify-log-handler";
	}

	@Override
	public String[] getAliases()
	{
		return new String[] { "modifyloghandler", "modify-handler", "modifyhandler" };
	}

	public String getSimpleDescription()
	{
		return ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._207);
	}

	protected ConfigurationResultWrapper process(DynamicConfigurationOptionParser optionParser, DomainType domainType) throws CommandException
	{
		// The cast assumes the parser built for this command is a LogHandlerOptionParser; any
		// other parser type fails here with a ClassCastException.
		LogHandlerOptionParser systemLoggingOptionParser = (LogHandlerOptionParser) optionParser;
		String serverName = systemLoggingOptionParser.getServerName();
		String loggerName = systemLoggingOptionParser.getLoggerName();
		String handlerName = systemLoggingOptionParser.getHandlerName();
		Level handlerLevel = systemLoggingOptionParser.getHandlerLevel();
		String filterClass = systemLoggingOptionParser.getFilterClass();
		String encoding = systemLoggingOptionParser.getEncoding();

		String fileName = systemLoggingOptionParser.getFileName();
		// Boxed types let null mean "option not given", which keeps it apart from a real false or
		// 0 and drives the null checks in edit mode.
		Boolean enableRotation = systemLoggingOptionParser.isEnableRotation();
		Integer rotationCount = systemLoggingOptionParser.getRotationCount();
		String rotationDir = systemLoggingOptionParser.getRotationDir();
		Integer validDay = systemLoggingOptionParser.getValidDay();
		Integer validHour = systemLoggingOptionParser.getValidHour();
		Integer validSize = systemLoggingOptionParser.getValidSize();
		Integer bufferSize = systemLoggingOptionParser.getBufferSize();
		Boolean append = systemLoggingOptionParser.isAppend();
		String permission = systemLoggingOptionParser.getPermission();
		String chown = systemLoggingOptionParser.getChown();

		boolean editMode = systemLoggingOptionParser.isEditMode();

		ConfigurationResultWrapper configResult = new ConfigurationResultWrapper(this, ConsoleMessageBundle.getMessage(
				JeusMessage_ServerManagementCommands._210, new Object[] { handlerName, loggerName, serverName }));
		// The lookup also searches server templates, so a template's handler can be shown or
		// edited under its name.
		ServerType serverType = findServerTypeIncludingServerTemplate(serverName, domainType);
		SystemLoggingType systemLoggingType = findSystemLoggingType(loggerName, serverType);

		// A logger with no handler container at all is reported with the logger and server names
		// rather than as an unknown handler.
		HandlerType handlerType = systemLoggingType.getHandler();
		if (handlerType == null)
		{
			throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._208,
					new Object[] { loggerName, serverName }));
		}

		// Four separate loops search the file, SMTP, socket and user handler lists in turn. Each
		// break leaves only its own loop, so later lists are still searched: if the same name
		// exists in several kinds, the last match wins (user over socket over SMTP over file).
		Object handler = null;
		for (FileHandlerType fileHandler : handlerType.getFileHandler())
		{
			String name = fileHandler.getName();
			if (handlerName.equals(name))
			{
				handler = fileHandler;
				break;
			}
		}
		for (SmtpHandlerType smtpHandler : handlerType.getSmtpHandler())
		{
			String name = smtpHandler.getName();
			if (handlerName.equals(name))
			{
				handler = smtpHandler;
				break;
			}
		}
		for (SocketHandlerType socketHandler : handlerType.getSocketHandler())
		{
			String name = socketHandler.getName();
			if (handlerName.equals(name))
			{
				handler = socketHandler;
				break;
			}
		}
		for (UserHandlerType userHandler : handlerType.getUserHandler())
		{
			String name = userHandler.getName();
			if (handlerName.equals(name))
			{
				handler = userHandler;
				break;
			}
		}

		// Reached when no list held the name; the error message names only the handler.
		if (handler == null)
		{
			throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._209,
					new Object[] { handlerName }));
		}

		if (!editMode)
		{
			configResult.setAction(Action.SHOW);

			// LinkedHashMap keeps insertion order, so the displayed rows follow the order of the
			// puts below.
			Map<String, Object> configValues = new LinkedHashMap<>();
			// The first row is the bound type's simple class name, for example FileHandlerType,
			// which tells the user which kind of handler matched.
			configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._38), handler.getClass().getSimpleName());
			// The cast to CommonHandlerType is how level, filter class and encoding are read for
			// every handler kind.
			configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._39), ((CommonHandlerType) handler).getLevel());
			configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._23), ((CommonHandlerType) handler).getFilterClass());
			configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._25), ((CommonHandlerType) handler).getEncoding());

			// Only file handlers add the rotation, size, buffer, append and permission rows.
			if (handler instanceof FileHandlerType)
			{
				FileHandlerType fileHandler = (FileHandlerType) handler;
				configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._26), fileHandler.getFileName());
				configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._27), fileHandler.getEnableRotation());
				configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._28), fileHandler.getRotationCount());
				configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._29), fileHandler.getRotationDir());
				configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._30), fileHandler.getValidDay());
				configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._31), fileHandler.getValidHour());
				configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._32), fileHandler.getValidSize());
				configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._33), fileHandler.getBufferSize());
				configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._34), fileHandler.getAppend());
				configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._48), fileHandler.getPermission());
			}

			configResult.setCurrentConfigs(configValues);
		}
		else
		{
			configResult.setAction(Action.MODIFY);

			// The level is passed on by name: Level.FINE gives "FINE", which
			// LoggingLevelType.fromValue turns into the stored enum value.
			if (handlerLevel != null)
			{
				((CommonHandlerType) handler).setLevel(LoggingLevelType.fromValue(handlerLevel.getName()));
			}
			if (filterClass != null)
			{
				((CommonHandlerType) handler).setFilterClass(filterClass);
			}
			if (encoding != null)
			{
				((CommonHandlerType) handler).setEncoding(encoding);
			}

			// File-only options are applied only when the handler is a file handler; for SMTP,
			// socket or user handlers they are skipped without an error.
			if (handler instanceof FileHandlerType)
			{
				FileHandlerType fileHandler = (FileHandlerType) handler;
				if (fileName != null)
				{
					fileHandler.setFileName(fileName);
				}
				if (enableRotation != null)
				{
					fileHandler.setEnableRotation(enableRotation);
				}
				if (rotationCount != null)
				{
					fileHandler.setRotationCount(rotationCount);
				}
				if (rotationDir != null)
				{
					fileHandler.setRotationDir(rotationDir);
				}
				// Day, hour and size act as one exclusive rotation trigger. The first non-null one
				// in that order wins and the other two are cleared. For example, validDay=1 with
				// validSize=10 stores day 1 and sets hour and size to null. If none is given, the
				// stored values stay as they are.
				if (validDay != null)
				{
					fileHandler.setValidDay(validDay);
					fileHandler.setValidHour(null);
					fileHandler.setValidSize(null);
				}
				else if (validHour != null)
				{
					fileHandler.setValidHour(validHour);
					fileHandler.setValidDay(null);
					fileHandler.setValidSize(null);
				}
				else if (validSize != null)
				{
					fileHandler.setValidSize(validSize);
					fileHandler.setValidDay(null);
					fileHandler.setValidHour(null);
				}
				if (bufferSize != null)
				{
					fileHandler.setBufferSize(bufferSize);
				}
				if (append != null)
				{
					fileHandler.setAppend(append);
				}
				if (permission != null)
				{
					// The Windows check runs before the format check, so any permission value is
					// refused on Windows with the platform message.
					if (OS.isWindows())
					{
						throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._236,
								new Object[] { loggerName, serverName }));
					}

					try {
						// The parsed set is thrown away. The call only checks that the string has
						// the nine-character POSIX form, such as "rw-r-----", because fromString
						// throws IllegalArgumentException otherwise.
						PosixFilePermissions.fromString(permission);
					} catch (IllegalArgumentException e) {
						throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._237,
								new Object[] { loggerName, serverName }));
					}

					fileHandler.setPermission(permission);
				}
				if (chown != null)
				{
					// The owner string is stored as given, with no format or platform check.
					fileHandler.setChown(chown);
				}
			}

			// The command's own name is added as the follow-up show command, because running it
			// without edit mode displays the handler.
			configResult.addShowCommand(getName());
		}
		return configResult;
	}
}
