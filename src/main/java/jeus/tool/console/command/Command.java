package jeus.tool.console.command;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.model.Result;

/** A console command, run in the server by the command executor. */
public interface Command {
    String getName();

    String[] getAliases();

    String getSimpleDescription();

    Options getOptions();

    /** The permission key of the command. */
    String getSecurity();

    Result run(CommandLine cli, ConsoleContext context) throws CommandException;
}
