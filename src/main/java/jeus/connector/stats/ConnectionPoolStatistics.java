/*
 * Holds a pool's size limits, taken from its settings when built, and three counts that the pool
 * writes: threads waiting, and connections lent out and idle. Each count keeps its highest value
 * as well. Counts lock on themselves, so a value and its high-water mark are updated together
 * across threads.
 */
package jeus.connector.stats;

import jeus.connector.pool.ConnectionPoolInfo;

/** Sizes and counts of a connection pool, sampled by the pool. */
public class ConnectionPoolStatistics {
    /** A count with its highest value. */
    public static class Count {
        private long current;
        private long highWaterMark;

        public synchronized long getCurrent() {
            return current;
        }

        /**
         * The high-water mark only grows: setting 5 and then 2 leaves current at 2 and the mark at
         * 5.
         */
        public synchronized void set(long value) {
            current = value;
            highWaterMark = Math.max(highWaterMark, value);
        }
    }

    private volatile int minPoolSize;
    private volatile int maxPoolSize;
    private final Count waitingThreadCount = new Count();
    private final Count activeCount = new Count();
    private final Count idleCount = new Count();

    public ConnectionPoolStatistics(ConnectionPoolInfo info) {
        minPoolSize = info.getMinPoolSize();
        maxPoolSize = info.getMaxPoolSize();
    }

    public void setMinPoolSize(int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public Count getWaitingThreadCount() {
        return waitingThreadCount;
    }

    public Count getActiveCount() {
        return activeCount;
    }

    public Count getIdleCount() {
        return idleCount;
    }
}
