package jeus.servlet.deployment;

/** A web context could not be started. */
public class StartingException extends Exception {
    private static final long serialVersionUID = 1L;

    public StartingException(String message, Throwable cause) {
        super(message, cause);
    }
}
