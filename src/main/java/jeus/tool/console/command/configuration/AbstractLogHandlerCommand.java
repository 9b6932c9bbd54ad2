/*
 * Base for console commands on the handlers of a server's system loggers. It holds the option
 * names and builders that subclasses chain onto an Options object: server, logger and handler,
 * common handler settings, and file handler settings. Helpers find a logger by name in a
 * ServerType and list its handler names, split into file handlers and the rest. Reading the
 * options is delegated to LogHandlerOptionParser, which the inherited run invokes before process.
 */
package jeus.tool.console.command.configuration;

import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_Console;
import jeus.util.logging.JeusLoggerConfiguration;
import jeus.xml.binding.jeusDD.CommonHandlerType;
import jeus.xml.binding.jeusDD.FileHandlerType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SystemLoggingType;

/** A command on the handlers of a logger of a server (the server's system logging). */
public abstract class AbstractLogHandlerCommand extends DynamicConfigurationCommand {
    /**
     * These option names are shared with LogHandlerOptionParser through its static import.
     * Renaming one changes both the console syntax and what the parser reads.
     */
    static final String SERVER = "server";
    static final String LOGGER = "logger";
    static final String HANDLER = "handler";
    static final String LEVEL = "level";
    static final String FILTER = "filter";
    static final String ENCODING = "encoding";
    static final String FILE_NAME = "fileName";
    static final String ENABLE_ROTATION = "enableRotation";
    static final String ROTATION_COUNT = "rotationCount";
    static final String ROTATION_DIR = "rotationDir";
    static final String VALID_DAY = "validDay";
    static final String VALID_HOUR = "validHour";
    static final String VALID_SIZE = "validSize";
    static final String BUFFER_SIZE = "bufferSize";
    static final String APPEND = "append";
    static final String PERMISSION = "permission";
    static final String CHOWN = "chown";

    /**
     * Subclasses add their options to the given object so they can chain the builders below;
     * getOptions() starts them from an empty set.
     */
    public abstract Options getOptions(Options options);

    public Options getOptions() {
        return getOptions(new Options());
    }

    protected Option createRequiredServerOption() {
        Option option = new Option(SERVER, true, "name of the server");
        option.setRequired(true);
        return option;
    }

    /**
     * The two variants differ only in the wording of the handler option. In both, the logger
     * option is always required and the handler is required only when asked.
     */
    protected Options appendLoggerAndHandlerOptionAdd(Options options, boolean handlerRequired) {
        return appendLoggerAndHandlerOptions(options, handlerRequired, "name of the handler to add; without it the handlers are shown");
    }

    protected Options appendLoggerAndHandlerOptionModify(Options options, boolean handlerRequired) {
        return appendLoggerAndHandlerOptions(options, handlerRequired, "name of the handler to modify");
    }

    /**
     * Returns the same Options object with both options added, so calls can be chained.
     */
    private Options appendLoggerAndHandlerOptions(Options options, boolean handlerRequired, String handlerDescription) {
        Option logger = new Option(LOGGER, true, "name of the logger");
        logger.setRequired(true);
        Option handler = new Option(HANDLER, true, handlerDescription);
        handler.setRequired(handlerRequired);
        return options.addOption(logger).addOption(handler);
    }

    /**
     * Level, filter and encoding are optional and each takes one value; the caller supplies their
     * descriptions.
     */
    protected Options appendHandlerOptions(Options options, String levelDescription, String filterDescription, String encodingDescription) {
        return options.addOption(LEVEL, true, levelDescription).addOption(FILTER, true, filterDescription)
                .addOption(ENCODING, true, encodingDescription);
    }

    /** The options of a file handler. */
    protected Options appendOptions(Options options) {
        // Every file handler option is optional and takes one value. Values stay strings here;
        // LogHandlerOptionParser turns the counts and sizes into Integers and the flags into
        // Booleans.
        return options.addOption(FILE_NAME, true, "[Dynamic] log file, relative to the server's logs folder")
                .addOption(ENABLE_ROTATION, true, "[Dynamic] true to rotate the file")
                .addOption(ROTATION_COUNT, true, "[Dynamic] number of rotated files kept")
                .addOption(ROTATION_DIR, true, "[Dynamic] folder of the rotated files")
                .addOption(VALID_DAY, true, "[Dynamic] days a file is written before rotation")
                .addOption(VALID_HOUR, true, "[Dynamic] hours a file is written before rotation")
                .addOption(VALID_SIZE, true, "[Dynamic] size in kilobytes at which the file rotates")
                .addOption(BUFFER_SIZE, true, "[Dynamic] buffer size in bytes")
                .addOption(APPEND, true, "[Dynamic] true to append to an existing file");
    }

    @Override
    protected DynamicConfigurationOptionParser getOptionParser(CommandLine cli) {
        // Every log handler command reads its options with this one parser, whose invoke is called
        // by run before process.
        return new LogHandlerOptionParser(this, cli);
    }

    protected SystemLoggingType findSystemLoggingType(String loggerName, ServerType serverType) throws CommandException {
        // The first logger whose name equals loggerName exactly (case-sensitive) wins. No match
        // throws CommandException naming both the logger and the server.
        for (SystemLoggingType systemLoggingType : serverType.getSystemLogging()) {
            if (systemLoggingType.getName().equals(loggerName)) {
                return systemLoggingType;
            }
        }
        throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_Console._4, loggerName, serverType.getName()));
    }

    /**
     * Returns a new list of names typed as Object, so it can go straight into a result's value
     * map; getOtherHandlerList works the same way.
     */
    protected Object getFileHandlerList(SystemLoggingType systemLoggingType) {
        return handlerNames(systemLoggingType, true);
    }

    protected Object getOtherHandlerList(SystemLoggingType systemLoggingType) {
        return handlerNames(systemLoggingType, false);
    }

    private ArrayList<String> handlerNames(SystemLoggingType systemLoggingType, boolean fileHandlers) {
        ArrayList<String> names = new ArrayList<>();
        // A logger with no handler element yields an empty list rather than an error.
        if (systemLoggingType.getHandler() == null) {
            return names;
        }
        for (CommonHandlerType handler : JeusLoggerConfiguration.getLoggerHandlers(systemLoggingType.getHandler())) {
            // Compares the instanceof test with the flag. true keeps FileHandlerType instances and
            // false keeps every other handler, so each handler lands in exactly one of the two
            // lists.
            if (handler instanceof FileHandlerType == fileHandlers) {
                names.add(handler.getName());
            }
        }
        return names;
    }
}
