/*
 * Base for the parsers of configuration command options. A subclass reads values from the kept
 * CommandLine in invoke, which returns the parser itself so run can chain the call, and then
 * exposes them through getters.
 */
package jeus.tool.console.command.configuration;

import org.apache.commons.cli.CommandLine;

import jeus.tool.console.executor.CommandException;

/** Reads a configuration command's options; invoke() does the reading. */
public abstract class DynamicConfigurationOptionParser {
    protected final CommandLine cli;

    protected DynamicConfigurationOptionParser(DynamicConfigurationCommand command, CommandLine cli) {
        this.cli = cli;
    }

    public abstract DynamicConfigurationOptionParser invoke() throws CommandException;
}
