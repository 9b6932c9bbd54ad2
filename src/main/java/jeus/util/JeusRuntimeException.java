/*
 * The unchecked counterpart, made from either a message or a cause.
 */
package jeus.util;

public class JeusRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JeusRuntimeException(String message) {
        super(message);
    }

    public JeusRuntimeException(Throwable cause) {
        super(cause);
    }
}
