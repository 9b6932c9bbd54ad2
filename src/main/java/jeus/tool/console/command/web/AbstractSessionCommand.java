package jeus.tool.console.command.web;

import jeus.tool.console.command.Command;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.message.ConsoleMessageBundle;

/** A console command on the web engine's sessions. */
public abstract class AbstractSessionCommand implements Command {

    protected static String getMessage(int msg, Object... args) {
        return ConsoleMessageBundle.getMessage(msg, args);
    }

    /** Always throws: the failure as a CommandException. */
    protected void handleThrowable(Throwable th) throws CommandException {
        if (th instanceof CommandException) {
            throw (CommandException) th;
        }
        throw new CommandException(th.getMessage() == null ? th.toString() : th.getMessage());
    }
}
