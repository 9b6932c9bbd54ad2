/*
 * Holds what the pool tracks about one pooled connection: a unique id, the account and pool
 * generation it was made with, and counters and flags. Subclasses supply the link to the resource:
 * enlisting in transactions, closing, and monitoring snapshots. The pool increments the use count
 * when it lends the connection and stamps lastValidated when it checks it. When the connection
 * comes back, the pool reads the generation, use count and flags to decide whether to keep it or
 * close it.
 */
package jeus.connector.pool;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import jeus.transaction.TransactionImpl;

/** A connection to the resource, kept by a pool and lent out to one user at a time. */
public abstract class PhysicalConnection {
    /**
     * Static, so ids are unique across every pool in the process; the first connection made gets
     * 1.
     */
    private static final AtomicLong ids = new AtomicLong();

    protected final PhysicalConnectionPool pool;
    private final PhysicalConnectionGroupInfo groupInfo;
    private final long connectionId = ids.incrementAndGet();
    /**
     * Fixed at construction. Once a purge raises the pool's generation, this older value makes the
     * connection close when it is returned.
     */
    private final int generation;
    boolean disposable;
    /**
     * Incremented on every lending. When it reaches a positive max use count, the connection is
     * closed on return instead of pooled.
     */
    int useCount;
    /**
     * Set when the connection is made, so a fresh connection skips validation within the
     * non-validation interval.
     */
    long lastValidated;
    private volatile boolean active;
    private volatile boolean shared;
    private volatile boolean rawConnection;
    private volatile boolean shouldForciblyClosed;
    /**
     * Starts at creation time. It is reset when the connection becomes idle or is taken from an
     * idle queue, and the periodic resize compares it with the pool period.
     */
    private volatile long stateChangedTime = System.currentTimeMillis();

    protected PhysicalConnection(PhysicalConnectionPool pool, PhysicalConnectionGroupInfo groupInfo) {
        this.pool = pool;
        this.groupInfo = groupInfo;
        // The generation is read once from the pool's info and never changes for this connection.
        this.generation = pool.getConnectionPoolInfo().getGeneration();
    }

    public abstract void enlistXAResource(TransactionImpl tx) throws SQLException;

    public abstract void enlistLocalTransaction(TransactionImpl tx) throws SQLException;

    /** Closes the connection to the resource; failures are ignored. */
    protected abstract void destroy();

    protected abstract PhysicalConnectionInfo createPhysicalConnectionInfo();

    public long getConnectionId() {
        return connectionId;
    }

    public PhysicalConnectionGroupInfo getPhysicalConnectionGroupInfo() {
        return groupInfo;
    }

    /** A connection made beyond the pool's maximum, closed when it is given back. */
    public boolean isDisposable() {
        return disposable;
    }

    public int getGeneration() {
        return generation;
    }

    public void changeToActive() {
        active = true;
    }

    /**
     * Clears every per-use flag so the next borrower starts fresh; called when the connection
     * enters an idle queue.
     */
    void changeToIdle() {
        active = false;
        shared = false;
        rawConnection = false;
        shouldForciblyClosed = false;
        stateChangedTime = System.currentTimeMillis();
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setRawConnection(boolean rawConnection) {
        this.rawConnection = rawConnection;
    }

    public void setShouldForciblyClosed(boolean shouldForciblyClosed) {
        this.shouldForciblyClosed = shouldForciblyClosed;
    }

    /**
     * Both flags must be set. Such a connection is closed by the pool when its user is done,
     * instead of going back to the idle queue.
     */
    boolean isForciblyClosedRawConnection() {
        return rawConnection && shouldForciblyClosed;
    }

    public long getStateChangedTime() {
        return stateChangedTime;
    }

    public void setStateChangedTime(long time) {
        stateChangedTime = time;
    }

    @Override
    public String toString() {
        return "connection " + connectionId + " of " + pool.getName();
    }
}
