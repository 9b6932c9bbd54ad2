package jeus.connector.pool;

/** Makes the physical connections of a pool. */
public interface PhysicalConnectionFactory {
    /** @param groupInfo the account, or null for the pool's own */
    PhysicalConnection createPhysicalConnection(PhysicalConnectionPool pool, PhysicalConnectionGroupInfo groupInfo) throws Exception;
}
