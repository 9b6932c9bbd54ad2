/*
 * A SQLException whose message is either looked up in JeusMessageBundles by message id or given
 * directly, always with the cause attached.
 */
package jeus.jdbc.connectionpool;

import java.sql.SQLException;

import jeus.util.message.JeusMessageBundles;

public class JeusSQLException extends SQLException {
    private static final long serialVersionUID = 1L;

    public JeusSQLException(int messageId, Object argument, Throwable cause) {
        super(JeusMessageBundles.getMessage(messageId, argument), cause);
    }

    public JeusSQLException(int messageId, Throwable cause) {
        super(JeusMessageBundles.getMessage(messageId), cause);
    }

    public JeusSQLException(String message, Throwable cause) {
        super(message, cause);
    }

    public JeusSQLException(Throwable cause) {
        // Takes its message from the cause, so the cause must not be null.
        super(cause.getMessage(), cause);
    }
}
