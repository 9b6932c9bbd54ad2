package jeus.jdbc.connectionpool;

import java.sql.SQLException;

/** No connection was given back within the pool's wait time. */
public class WaitTimeoutException extends SQLException {
    private static final long serialVersionUID = 1L;

    public WaitTimeoutException(String message) {
        super(message);
    }
}
