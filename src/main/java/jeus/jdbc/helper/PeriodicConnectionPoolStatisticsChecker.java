package jeus.jdbc.helper;

import jeus.connector.pool.PhysicalConnectionPool;
import jeus.jdbc.connectionpool.ConnectionPoolImpl;

/** Samples the counts of a pool's connections into its statistics. */
public class PeriodicConnectionPoolStatisticsChecker extends PhysicalConnectionPool.Task {
    private final ConnectionPoolImpl pool;

    public PeriodicConnectionPoolStatisticsChecker(ConnectionPoolImpl pool) {
        this.pool = pool;
    }

    @Override
    public void run() {
        pool.sampleStatistics();
    }
}
