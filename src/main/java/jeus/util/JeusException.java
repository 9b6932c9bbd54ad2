/*
 * A checked exception of this program, made from a message, a cause, or both, and passed to
 * Exception unchanged.
 */
package jeus.util;

public class JeusException extends Exception {
    private static final long serialVersionUID = 1L;

    public JeusException(String message) {
        super(message);
    }

    public JeusException(Throwable cause) {
        super(cause);
    }

    public JeusException(String message, Throwable cause) {
        super(message, cause);
    }
}
