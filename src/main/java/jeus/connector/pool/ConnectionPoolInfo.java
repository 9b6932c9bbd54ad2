package jeus.connector.pool;

/** The settings of a pool that the pool base reads; times in milliseconds. */
public interface ConnectionPoolInfo {
    String getConnectionPoolId();

    int getMinPoolSize();

    int getMaxPoolSize();

    int getPoolSizeStep();

    long getPoolPeriod();

    boolean shouldWaitForConnection();

    long getWaitTimeoutInMillis();

    int getMaxUseCount();

    long getConnectionValidationPeriod();

    int getValidationRetrialCount();

    long getNonValidationInterval();

    /** Connections made before the current generation are closed when they come back. */
    int getGeneration();

    void setGeneration(int generation);
}
