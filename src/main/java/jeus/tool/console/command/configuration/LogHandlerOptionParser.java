/*
 * Reads the options of the log handler commands from a parsed CommandLine. invoke must run before
 * the Level and Integer getters, which return the fields it fills. The String and Boolean getters
 * read the command line directly on each call. isEditMode tells a command whether any setting
 * option was given.
 */
package jeus.tool.console.command.configuration;

import static jeus.tool.console.command.configuration.AbstractLogHandlerCommand.*;

import java.util.logging.Level;

import org.apache.commons.cli.CommandLine;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_Console;

/** The options of the log handler commands; each value is null when its option is absent. */
public class LogHandlerOptionParser extends DynamicConfigurationOptionParser {
    /**
     * The presence of any of these options makes isEditMode true, whatever its value.
     */
    private static final String[] EDIT_OPTIONS = {LEVEL, FILTER, ENCODING, FILE_NAME, ENABLE_ROTATION, ROTATION_COUNT,
            ROTATION_DIR, VALID_DAY, VALID_HOUR, VALID_SIZE, BUFFER_SIZE, APPEND, PERMISSION, CHOWN};

    private Level handlerLevel;
    private Integer rotationCount;
    private Integer validDay;
    private Integer validHour;
    private Integer validSize;
    private Integer bufferSize;

    public LogHandlerOptionParser(DynamicConfigurationCommand command, CommandLine cli) {
        super(command, cli);
    }

    @Override
    public LogHandlerOptionParser invoke() throws CommandException {
        String level = cli.getOptionValue(LEVEL);
        try {
            // Level.parse accepts a level name or its integer value: upper-casing lets "fine"
            // match FINE, and "500" also gives FINE. An unknown value becomes a CommandException
            // carrying the parser's message.
            handlerLevel = level == null ? null : Level.parse(level.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new CommandException(e.getMessage());
        }
        // The integer options are parsed in this order, and the first bad one stops parsing with
        // its error.
        rotationCount = integer(ROTATION_COUNT);
        validDay = integer(VALID_DAY);
        validHour = integer(VALID_HOUR);
        validSize = integer(VALID_SIZE);
        bufferSize = integer(BUFFER_SIZE);
        return this;
    }

    private Integer integer(String option) throws CommandException {
        String value = cli.getOptionValue(option);
        try {
            // Surrounding spaces are trimmed, so " 5 " gives 5. "5k" or a value beyond int range
            // such as 3000000000 throws CommandException naming the option and the value.
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_Console._5, option, value));
        }
    }

    private Boolean bool(String option) {
        // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" reads as false
        // rather than failing; an absent option gives null.
        return cli.hasOption(option) ? Boolean.valueOf(cli.getOptionValue(option)) : null;
    }

    /**
     * Returns true at the first edit option present. The server, logger and handler options alone
     * never count as an edit.
     */
    public boolean isEditMode() {
        for (String option : EDIT_OPTIONS) {
            if (cli.hasOption(option)) {
                return true;
            }
        }
        return false;
    }

    public String getServerName() {
        return cli.getOptionValue(SERVER);
    }

    public String getLoggerName() {
        return cli.getOptionValue(LOGGER);
    }

    public String getHandlerName() {
        return cli.getOptionValue(HANDLER);
    }

    public Level getHandlerLevel() {
        return handlerLevel;
    }

    public String getFilterClass() {
        return cli.getOptionValue(FILTER);
    }

    public String getEncoding() {
        return cli.getOptionValue(ENCODING);
    }

    public String getFileName() {
        return cli.getOptionValue(FILE_NAME);
    }

    public Boolean isEnableRotation() {
        return bool(ENABLE_ROTATION);
    }

    public Integer getRotationCount() {
        return rotationCount;
    }

    public String getRotationDir() {
        return cli.getOptionValue(ROTATION_DIR);
    }

    public Integer getValidDay() {
        return validDay;
    }

    public Integer getValidHour() {
        return validHour;
    }

    public Integer getValidSize() {
        return validSize;
    }

    public Integer getBufferSize() {
        return bufferSize;
    }

    public Boolean isAppend() {
        return bool(APPEND);
    }

    public String getPermission() {
        return cli.getOptionValue(PERMISSION);
    }

    public String getChown() {
        return cli.getOptionValue(CHOWN);
    }
}
