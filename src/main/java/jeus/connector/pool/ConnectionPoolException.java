/*
 * A checked pool exception that carries a message and a cause, which may be null.
 */
package jeus.connector.pool;

public class ConnectionPoolException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectionPoolException(String message, Throwable cause) {
        super(message, cause);
    }
}
