package jeus.jdbc.helper;

import jeus.connector.pool.PhysicalConnectionPool;
import jeus.jdbc.connectionpool.ConnectionPoolImpl;

/** Validates the idle connections of a pool at its check-query period. */
public class PeriodicConnectionChecker extends PhysicalConnectionPool.Task {
    private final ConnectionPoolImpl pool;

    public PeriodicConnectionChecker(ConnectionPoolImpl pool) {
        this.pool = pool;
    }

    @Override
    public void run() {
        pool.checkIdlePhysicalConnections();
    }
}
