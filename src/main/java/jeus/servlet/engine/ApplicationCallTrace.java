package jeus.servlet.engine;

/** Logged as the thrown of a record so that the log shows where the message was logged from. */
public class ApplicationCallTrace extends Throwable {
    private static final long serialVersionUID = 1L;

    public ApplicationCallTrace(String message) {
        super(message);
    }
}
