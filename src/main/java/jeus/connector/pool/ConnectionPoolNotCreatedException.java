package jeus.connector.pool;

/** No pool has been created yet for a data source (it is created on first use). */
public class ConnectionPoolNotCreatedException extends ConnectionPoolException {
    private static final long serialVersionUID = 1L;

    public ConnectionPoolNotCreatedException(String dataSourceId) {
        super("The connection pool of " + dataSourceId + " is not created yet.", null);
    }
}
