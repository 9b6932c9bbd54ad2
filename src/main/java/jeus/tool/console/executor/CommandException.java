package jeus.tool.console.executor;

/** A command's failure; its message is what the console shows. */
public class CommandException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandException(String message) {
        super(message);
    }
}
