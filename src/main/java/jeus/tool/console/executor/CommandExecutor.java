/*
 * Parses and dispatches one console command line. execute takes the first word as a command name
 * or alias and gets a new command from find. It parses the remaining words against that command's
 * options with commons-cli, then runs the command with a new ConsoleContext. Parse errors come
 * back with the command's usage text, and runtime exceptions from a command reach callers as
 * CommandException.
 */
package jeus.tool.console.executor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;

import jeus.tool.console.command.Command;
import jeus.tool.console.command.configuration.AddLogHandlerCommand;
import jeus.tool.console.command.configuration.ListHandlersCommand;
import jeus.tool.console.command.configuration.ModifyLogHandlerCommand;
import jeus.tool.console.command.configuration.RemoveDomainLogConfigCommand;
import jeus.tool.console.command.configuration.SetDomainLogConfigCommand;
import jeus.tool.console.command.configuration.ShowDomainLogConfigCommand;
import jeus.tool.console.command.domain.ListCorelatedServersCommand;
import jeus.tool.console.command.web.ModifySessionConfigCommand;
import jeus.tool.console.command.web.ShowWebStatisticsCommand;
import jeus.tool.console.command.server.StartServerCommand;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_Console;
import jeus.tool.console.model.Result;

/** Runs a console command line in the server: the registry of commands by name and alias. */
public class CommandExecutor {
    /**
     * Suppliers rather than instances: find builds a new command each time, so state a command
     * keeps in its fields does not carry from one run to the next. List order decides the winner
     * if two commands share a name or alias.
     */
    private static final List<Supplier<Command>> COMMANDS = List.of(
            ShowDomainLogConfigCommand::new, SetDomainLogConfigCommand::new, RemoveDomainLogConfigCommand::new,
            AddLogHandlerCommand::new, ModifyLogHandlerCommand::new, ListHandlersCommand::new,
            ListCorelatedServersCommand::new, ModifySessionConfigCommand::new, ShowWebStatisticsCommand::new,
            StartServerCommand::new);

    public static Result execute(String[] commandLine) throws CommandException {
        // An empty line is rejected with message _1 before any lookup.
        if (commandLine.length == 0) {
            throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_Console._1));
        }
        Command command = find(commandLine[0]);
        CommandLine cli;
        try {
            // The command word is dropped so the parser sees only options and arguments, e.g.
            // {"cmd", "-server", "s1"} parses {"-server", "s1"}.
            cli = new DefaultParser().parse(command.getOptions(), Arrays.copyOfRange(commandLine, 1, commandLine.length));
        } catch (ParseException e) {
            StringWriter usage = new StringWriter();
            // Usage at the default width with left pad 1 and description pad 3; the final true
            // adds a generated usage line.
            new HelpFormatter().printHelp(new PrintWriter(usage), HelpFormatter.DEFAULT_WIDTH, command.getName(),
                    command.getSimpleDescription(), command.getOptions(), 1, 3, null, true);
            throw new CommandException(e.getMessage() + System.lineSeparator() + usage);
        }
        try {
            // A CommandException from run passes through untouched; only RuntimeException is
            // caught and converted.
            return command.run(cli, new ConsoleContext());
        } catch (RuntimeException e) {
            throw new CommandException(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private static Command find(String name) throws CommandException {
        for (Supplier<Command> supplier : COMMANDS) {
            // Each candidate is built just to read its name and aliases; getAliases must not
            // return null, or Arrays.asList throws.
            Command command = supplier.get();
            if (command.getName().equals(name) || Arrays.asList(command.getAliases()).contains(name)) {
                return command;
            }
        }
        // Unknown names give message _2 with the name typed.
        throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_Console._2, name));
    }
}
