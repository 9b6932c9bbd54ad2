/*
 * Lends physical connections out of per-account idle queues and takes them back. It keeps pooled
 * connections plus those being made at or below the maximum. The idle queues, the set of pooled
 * connections, the reserved and waiting counts and the working flag are guarded by the pool's
 * monitor. Changes that free room call notifyAll, so callers blocked in acquire look again.
 * Connections are made and closed outside that lock, so slow resource calls don't hold up other
 * threads. Subclasses prepare and validate connections and may call back into
 * getPhysicalConnectionDirectly or createPhysicalConnectionForFailOver, which use the account
 * stored in a thread local while a connection is prepared.
 */
package jeus.connector.pool;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.resource.ResourceException;
import javax.transaction.Synchronization;

import jeus.connector.stats.ConnectionPoolStatistics;
import jeus.jdbc.connectionpool.JDBCPhysicalConnection;
import jeus.transaction.GTID;
import jeus.transaction.TMCommonService;
import jeus.transaction.ThreadContexts;
import jeus.transaction.TransactionImpl;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JDBC;

/**
 * A pool of physical connections kept per account: idle connections are lent out (most recently
 * used first), new ones made up to the maximum, then callers wait or get a disposable connection.
 * A periodic task closes connections idle for a period beyond the minimum and tops the pool up to
 * it. Connections of an older generation are closed when they come back.
 */
public abstract class PhysicalConnectionPool {
    private static final JeusLogger logger = JeusLogger.getLogger("jeus.connectionpool");
    /**
     * Once a statistics checker is set, it runs every 10 seconds.
     */
    private static final long STATISTICS_PERIOD = 10000;

    /** A periodic task that can be cancelled and scheduled again. */
    public abstract static class Task implements Runnable {
        /**
         * Guarded by the task's own monitor; the scheduler assigns it while holding that monitor,
         * so cancel and reschedule don't interleave.
         */
        private ScheduledFuture<?> future;

        public synchronized void cancel() {
            if (future != null) {
                // false lets a pass already running finish; only later runs are dropped.
                future.cancel(false);
                future = null;
            }
        }
    }

    public static class Scheduler {
        /**
         * Two daemon threads, shared by every pool through systemScheduler, run all periodic
         * tasks; as daemons they don't keep the JVM alive.
         */
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
            Thread thread = new Thread(runnable, "JDBC-pool-scheduler");
            thread.setDaemon(true);
            return thread;
        });

        public void scheduleWithFixedDelay(Task task, long initialDelay, long period) {
            synchronized (task) {
                // Cancelling first means scheduling a task again replaces its old schedule instead
                // of running it twice.
                task.cancel();
                task.future = executor.scheduleWithFixedDelay(task, initialDelay, period, TimeUnit.MILLISECONDS);
            }
        }

        public ScheduledFuture<?> schedule(Runnable runnable, long delay) {
            return executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        }
    }

    /** Drops a connection from the transaction's shared connections when the transaction ends. */
    public static class XAConnectionSynchronization implements Synchronization {
        private final PhysicalConnectionPool pool;
        private final PhysicalConnection connection;

        public XAConnectionSynchronization(PhysicalConnectionPool pool, PhysicalConnection connection) {
            this.pool = pool;
            this.connection = connection;
        }

        @Override
        public void beforeCompletion() {
        }

        @Override
        public void afterCompletion(int status) {
            // remove(key, value) leaves the entry alone if another connection is now shared under
            // the same account.
            pool.matchingInfoToSharedConnMap.get().remove(connection.getPhysicalConnectionGroupInfo(), connection);
            connection.setShared(false);
        }
    }

    public static final Scheduler systemScheduler = new Scheduler();

    protected final TMCommonService txManager = new TMCommonService();
    /**
     * Per thread, the connection each account already shares in the current transaction;
     * canSkipEnlistConn reads it to avoid enlisting the same connection twice.
     */
    protected final ThreadLocal<Map<PhysicalConnectionGroupInfo, PhysicalConnection>> matchingInfoToSharedConnMap = ThreadLocal.withInitial(HashMap::new);
    protected final Task poolPeriodTask = new Task() {
        @Override
        public void run() {
            try {
                // Failures are logged and not rethrown, because a scheduled task that throws is
                // not run again by the executor.
                resizePool(false);
            } catch (Exception e) {
                logger.log(JeusMessage_JDBC._334_LEVEL, JeusMessage_JDBC._334, getName(), e);
            }
        }
    };
    protected Task periodicConnectionValidator;
    protected final ConnectionPoolStatistics poolStats;

    private final ConnectionPoolInfo info;
    private final PhysicalConnectionFactory factory;
    private Task statisticsChecker;
    /** Idle connections per account, the most recently used first. */
    private final Map<PhysicalConnectionGroupInfo, Deque<PhysicalConnection>> idle = new HashMap<>();
    /** Every pooled connection, idle or lent out; disposable ones are not counted. */
    private final Set<PhysicalConnection> connections = new HashSet<>();
    /** Connections being made by callers that took a place below the maximum. */
    private int reserved;
    /**
     * Threads blocked in acquire, mirrored into the waiting-thread statistic.
     */
    private int waiting;
    /**
     * False until initialize and again after destroy; while false, acquire throws and resizePool
     * returns at once.
     */
    private boolean working;
    /** The account asked for by the thread that prepares a connection. */
    private final ThreadLocal<PhysicalConnectionGroupInfo> requested = new ThreadLocal<>();

    protected PhysicalConnectionPool(ConnectionPoolInfo info, PhysicalConnectionFactory factory, ConnectionPoolStatistics stats) {
        this.info = info;
        // Without a factory, connections are built by the JDBCPhysicalConnection constructor from
        // the pool and account.
        this.factory = factory != null ? factory : JDBCPhysicalConnection::new;
        this.poolStats = stats;
    }

    public abstract ConnectionPoolInfo getConnectionPoolInfo();

    public abstract String getName();

    public abstract ConnectionPoolType getType();

    protected abstract boolean initializeMinPhysicalConnectionsInternally(PhysicalConnectionGroupInfo groupInfo) throws SQLException, ResourceException;

    protected abstract void validateIdlePhysicalConnectionInternal(PhysicalConnection connection) throws SQLException, ResourceException;

    /** Makes a connection ready to be lent out; may replace it with another when it is broken. */
    protected abstract PhysicalConnection preparePhysicalConnectionAndHandle(PhysicalConnection connection, boolean shareable, boolean rawXASupport) throws SQLException;

    protected abstract PhysicalConnection throwWaitTimeoutException() throws SQLException, ResourceException;

    /** Makes the minimum connections and starts the periodic tasks. */
    public void initialize() throws ConnectionPoolException {
        synchronized (this) {
            // Set before any connection is made; on failure, destroy sets it back to false.
            working = true;
        }
        try {
            initializeMinPhysicalConnectionsInternally(null);
        } catch (SQLException | ResourceException e) {
            // destroy closes the connections made before the failure and clears working, so the
            // failed pool refuses all later requests.
            destroy();
            throw new ConnectionPoolException(e.getMessage(), e);
        }
        // A pool period of zero or less disables the periodic shrink and refill.
        if (info.getPoolPeriod() > 0) {
            systemScheduler.scheduleWithFixedDelay(poolPeriodTask, info.getPoolPeriod(), info.getPoolPeriod());
        }
        // The validator and statistics checker are scheduled only if they were set before this
        // call; setting them later does not start them.
        if (periodicConnectionValidator != null) {
            systemScheduler.scheduleWithFixedDelay(periodicConnectionValidator, info.getConnectionValidationPeriod(), info.getConnectionValidationPeriod());
        }
        if (statisticsChecker != null) {
            systemScheduler.scheduleWithFixedDelay(statisticsChecker, STATISTICS_PERIOD, STATISTICS_PERIOD);
        }
    }

    /** Stops the pool and closes all its connections, lent out or not. */
    public void destroy() {
        List<PhysicalConnection> all;
        synchronized (this) {
            working = false;
            // Copies and clears under the lock, then closes outside it. Lent-out connections are
            // closed too, and their later return is ignored because they are no longer in
            // connections.
            all = new ArrayList<>(connections);
            connections.clear();
            idle.clear();
            // Wakes waiting callers, so they see working is false and fail at once instead of
            // waiting out their timeout.
            notifyAll();
        }
        poolPeriodTask.cancel();
        if (periodicConnectionValidator != null) periodicConnectionValidator.cancel();
        if (statisticsChecker != null) statisticsChecker.cancel();
        all.forEach(PhysicalConnection::destroy);
    }

    public void setPeriodicConnectionValidator(Task validator) {
        periodicConnectionValidator = validator;
    }

    public void setPeriodicConnectionPoolStatisticChecker(Task checker) {
        statisticsChecker = checker;
    }

    protected void checkWorkingNow() throws SQLException, ResourceException {
        synchronized (this) {
            if (!working) {
                throw new ResourceException("The connection pool " + getName() + " is not working.");
            }
        }
    }

    protected void checkTransactionTimeout() throws SQLException, ResourceException {
        GTID gtid = ThreadContexts.getAssociatedTransactionID();
        // Once the associated transaction is marked invalid, the request fails instead of lending
        // a connection into it.
        if (gtid != null && gtid.isInvalid()) {
            throw new ResourceException("The transaction " + gtid + " timed out.");
        }
    }

    protected void checkThreadInterrupted() throws SQLException, ResourceException {
        if (Thread.currentThread().isInterrupted()) {
            throw new ResourceException("The thread " + Thread.currentThread().getName() + " is interrupted.");
        }
    }

    /** Takes an idle connection of the account, makes one, or waits, then prepares it. */
    protected PhysicalConnection getPhysicalConnection(PhysicalConnectionGroupInfo groupInfo, boolean shareable, boolean returnNullIfEmptyQueue, boolean unused) throws SQLException, ResourceException {
        // useStep is true here, so a pool with room may make up to a pool-size step of connections
        // in one go.
        PhysicalConnection connection = acquire(groupInfo, returnNullIfEmptyQueue, true);
        if (connection == null) {
            return null;
        }
        // Stores the account so that the subclass's preparation can fetch a replacement of the
        // same account. It is removed in finally so that it does not carry over to the thread's
        // next request.
        requested.set(groupInfo);
        try {
            return preparePhysicalConnectionAndHandle(connection, shareable, false);
        } finally {
            requested.remove();
        }
    }

    /** Like getPhysicalConnection, without preparing the connection. */
    protected PhysicalConnection waitAndGetPhysicalConnection(PhysicalConnectionGroupInfo groupInfo, boolean unused) throws SQLException, ResourceException {
        return acquire(groupInfo, false, false);
    }

    /** A connection for XA recovery, validated only; null when none is free. */
    protected PhysicalConnection getRawPhysicalConnection(PhysicalConnectionGroupInfo groupInfo) throws SQLException, ResourceException {
        PhysicalConnection connection = acquire(groupInfo, true, false);
        // rawXASupport is true for this preparation. Since acquire is asked not to wait, the
        // caller gets null rather than blocking when the pool is full.
        return connection == null ? null : preparePhysicalConnectionAndHandle(connection, false, true);
    }

    /**
     * Under the lock, the method reuses an idle connection, reserves room to make new ones,
     * returns null, or decides on a disposable connection; otherwise it waits until room appears
     * or the wait timeout passes. Making and closing happen after the lock is released. Meanwhile,
     * reserved counts the connections under construction so that other threads don't overshoot the
     * maximum.
     */
    private PhysicalConnection acquire(PhysicalConnectionGroupInfo groupInfo, boolean returnNullIfEmptyQueue, boolean useStep) throws SQLException, ResourceException {
        int create;
        boolean disposable = false;
        PhysicalConnection surplus = null;
        // Zero means no deadline yet. It is fixed before the first wait, so waking up and looping
        // again doesn't extend it.
        long deadline = 0;
        synchronized (this) {
            while (true) {
                checkWorkingNow();
                PhysicalConnection connection = poll(groupInfo);
                if (connection != null) {
                    return lent(connection);
                }
                // Includes connections that other threads are still making, so two callers can't
                // both take the last place.
                int total = connections.size() + reserved;
                // At most one idle connection is given up per call, because surplus stays set
                // across loop rounds. Example: max 10, 10 pooled, and this account has none idle;
                // one idle connection of another account is dropped, total becomes 9, and a place
                // is reserved.
                if (total >= info.getMaxPoolSize() && surplus == null) {
                    // make room by closing an idle connection of another account
                    for (Deque<PhysicalConnection> queue : idle.values()) {
                        // pollLast takes the least recently used connection of a queue. The
                        // caller's own queue is empty here, since poll just returned null.
                        surplus = queue.pollLast();
                        if (surplus != null) {
                            connections.remove(surplus);
                            total--;
                            break;
                        }
                    }
                }
                if (total < info.getMaxPoolSize()) {
                    // Example: step 3, max 10 and total 8 give min(3, 2) = 2 connections; a step
                    // of 0 or less still gives 1. Without useStep, exactly one is made.
                    create = useStep ? Math.max(1, Math.min(info.getPoolSizeStep(), info.getMaxPoolSize() - total)) : 1;
                    reserved += create;
                    break;
                }
                // Reached only when the pool is full: such callers get null instead of waiting or
                // a disposable connection.
                if (returnNullIfEmptyQueue) {
                    return null;
                }
                // Without waiting, one connection beyond the maximum is made. It is never added to
                // connections and is closed when returned.
                if (!info.shouldWaitForConnection()) {
                    create = 1;
                    disposable = true;
                    break;
                }
                long now = System.currentTimeMillis();
                if (deadline == 0) {
                    deadline = now + info.getWaitTimeoutInMillis();
                }
                // On timeout the subclass decides the outcome: it throws, or whatever it returns
                // is handed to the caller as is.
                if (now >= deadline) {
                    return throwWaitTimeoutException();
                }
                // wait releases the monitor, so others can return connections meanwhile. Example:
                // with a 5000 ms timeout and a wake-up after 2000 ms, the next round waits at most
                // 3000 ms.
                poolStats.getWaitingThreadCount().set(++waiting);
                try {
                    wait(deadline - now);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which checkThreadInterrupted then turns into a
                    // ResourceException.
                    Thread.currentThread().interrupt();
                    checkThreadInterrupted();
                } finally {
                    poolStats.getWaitingThreadCount().set(--waiting);
                }
            }
        }
        if (surplus != null) {
            // Closed outside the lock; its place was already freed when it left connections.
            surplus.destroy();
        }
        if (disposable) {
            return lent(newConnection(groupInfo, true));
        }
        try {
            // The first new connection goes to the caller; the rest of the step become idle for
            // others.
            PhysicalConnection connection = lent(newConnection(groupInfo, false));
            for (int i = 1; i < create; i++) {
                try {
                    addIdle(newConnection(groupInfo, false));
                } catch (SQLException e) {
                    // A failed extra connection ends the step quietly because the caller already
                    // has one. A failure of the first connection propagates after the finally
                    // block.
                    break;
                }
            }
            return connection;
        } finally {
            synchronized (this) {
                // Runs whether creation succeeded or not. Until then, new connections count twice,
                // in connections and in reserved, which can only make the pool refuse early, never
                // overshoot.
                reserved -= create;
                notifyAll();
            }
        }
    }

    private PhysicalConnection poll(PhysicalConnectionGroupInfo groupInfo) {
        Deque<PhysicalConnection> queue = idle.get(groupInfo);
        // pollFirst takes the most recently returned connection, since addIdle puts returns at the
        // front.
        PhysicalConnection connection = queue == null ? null : queue.pollFirst();
        if (connection != null) {
            // Marks when it left the idle queue.
            connection.setStateChangedTime(System.currentTimeMillis());
        }
        return connection;
    }

    /** Makes a connection; a pooled one counts towards the pool's size. */
    private PhysicalConnection newConnection(PhysicalConnectionGroupInfo groupInfo, boolean disposable) throws SQLException {
        PhysicalConnection connection;
        try {
            // Any factory failure other than SQLException is wrapped, so callers handle a single
            // exception type.
            connection = factory.createPhysicalConnection(this, groupInfo);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
        // Disposable connections stay out of connections, so they never count against the maximum.
        connection.disposable = disposable;
        connection.lastValidated = System.currentTimeMillis();
        if (!disposable) {
            synchronized (this) {
                connections.add(connection);
            }
        }
        return connection;
    }

    private static PhysicalConnection lent(PhysicalConnection connection) {
        // Counted on each lending, fresh connections included. Example: with a max use count of 3,
        // the third return finds useCount 3, not below 3, so the connection is closed.
        connection.useCount++;
        return connection;
    }

    private synchronized void addIdle(PhysicalConnection connection) {
        connection.changeToIdle();
        // addFirst keeps the newest at the head; acquire and resizePool take from the tail to drop
        // the longest idle.
        idle.computeIfAbsent(connection.getPhysicalConnectionGroupInfo(), key -> new ArrayDeque<>()).addFirst(connection);
        notifyAll();
    }

    /**
     * No place is reserved and the maximum is not checked before making the connection.
     */
    protected PhysicalConnection createPhysicalConnection(PhysicalConnectionGroupInfo groupInfo, boolean disposable, boolean unused) throws SQLException {
        return lent(newConnection(groupInfo, disposable));
    }

    /** Makes connections of an account (null for the pool's own) and adds them to the idle ones. */
    protected void createAndAddPhysicalConnections(int count, PhysicalConnectionGroupInfo groupInfo) throws SQLException, ResourceException {
        // Each connection is made outside the lock and added as soon as it exists. A failure stops
        // the loop and propagates; the ones already added stay.
        for (int i = 0; i < count; i++) {
            addIdle(newConnection(groupInfo, false));
        }
    }

    /** An idle connection of the account being prepared, without waiting; null when there is none. */
    protected synchronized PhysicalConnection getPhysicalConnectionDirectly() throws SQLException {
        // Uses the account stored by getPhysicalConnection. On a thread that is not preparing a
        // connection, the stored value is null, which is the key of the pool's own-account
        // connections.
        PhysicalConnection connection = poll(requested.get());
        return connection == null ? null : lent(connection);
    }

    /** A new connection in place of one that failed (null: of the account being prepared). */
    protected PhysicalConnection createPhysicalConnectionForFailOver(PhysicalConnection failed) throws SQLException {
        // The new connection joins connections without a reserved place, so it is made even when
        // the pool is full.
        return lent(newConnection(failed != null ? failed.getPhysicalConnectionGroupInfo() : requested.get(), false));
    }

    /** The user is done with the connection: it goes back to the pool, or is closed. */
    public void connectionClosed(PhysicalConnection connection) {
        // Disposable connections and raw connections marked for forced closing are closed instead
        // of pooled.
        if (connection.isDisposable() || connection.isForciblyClosedRawConnection()) {
            destroyConnectionDirectly(connection);
        } else {
            putPhysicalConnectionBack(connection);
        }
    }

    public void connectionErrorOccurred(PhysicalConnection connection) {
        destroyConnectionDirectly(connection);
    }

    public void putPhysicalConnectionBack(PhysicalConnection connection) {
        synchronized (this) {
            // A connection no longer in connections is ignored; every path that removes one from
            // that set also closes it.
            if (!connections.contains(connection)) {
                return;
            }
            int maxUseCount = info.getMaxUseCount();
            // Kept only if the pool is working, the generation is current, the use count is below
            // a positive max use count (zero or less means unlimited) and the pool is not above
            // its maximum. Otherwise it leaves the pool and is closed.
            if (working && connection.getGeneration() == info.getGeneration()
                    && (maxUseCount <= 0 || connection.useCount < maxUseCount)
                    && connections.size() <= info.getMaxPoolSize()) {
                addIdle(connection);
                return;
            }
            connections.remove(connection);
            // Its place is free now, so waiters are woken.
            notifyAll();
        }
        connection.destroy();
    }

    public void destroyConnectionDirectly(PhysicalConnection connection) {
        synchronized (this) {
            connections.remove(connection);
            Deque<PhysicalConnection> queue = idle.get(connection.getPhysicalConnectionGroupInfo());
            if (queue != null) {
                // Also removed from its idle queue in case it is still idle.
                queue.remove(connection);
            }
            notifyAll();
        }
        connection.destroy();
    }

    /** Validates a connection unless it was validated within the non-validation interval. */
    protected void validateIdlePhysicalConnection(PhysicalConnection connection) throws SQLException, ResourceException {
        long now = System.currentTimeMillis();
        // Example: with an interval of 30000 ms and a validation 10000 ms ago, the check is
        // skipped; an interval of zero or less validates every time.
        if (info.getNonValidationInterval() > 0 && now - connection.lastValidated < info.getNonValidationInterval()) {
            return;
        }
        validateIdlePhysicalConnectionInternal(connection);
        // Stamped only after a successful check; a failure leaves the old time and propagates.
        connection.lastValidated = now;
    }

    /** Validates each idle connection in turn and closes those that fail; run by the periodic validator. */
    public void checkIdlePhysicalConnections() {
        List<PhysicalConnection> snapshot = new ArrayList<>();
        synchronized (this) {
            // Takes a snapshot, so the possibly slow validation runs outside the lock.
            idle.values().forEach(snapshot::addAll);
        }
        for (PhysicalConnection connection : snapshot) {
            synchronized (this) {
                Deque<PhysicalConnection> queue = idle.get(connection.getPhysicalConnectionGroupInfo());
                // Skips connections lent out or closed since the snapshot. Taking the connection
                // out of its queue first keeps it from being lent while it is validated.
                if (queue == null || !queue.remove(connection)) {
                    continue;
                }
            }
            try {
                validateIdlePhysicalConnection(connection);
                // A valid connection goes through the normal return checks, so an old generation
                // or a pool above its maximum still closes it.
                putPhysicalConnectionBack(connection);
            } catch (Exception e) {
                destroyConnectionDirectly(connection);
            }
        }
    }

    /** The budget of retries when a connection fails validation while it is prepared. */
    protected int getCalculatedValidationRetrialCount() throws SQLException {
        // At least one try, even when the setting is zero or negative.
        return Math.max(1, info.getValidationRetrialCount());
    }

    /** Closes the idle connections of a generation, and makes those lent out close when they come back. */
    public void purgeAllPhysicalConnections(int generation) {
        List<PhysicalConnection> purged = new ArrayList<>();
        synchronized (this) {
            // Only the current generation advances, so purging an older one does not move it
            // again. Example: purging 4 while 4 is current makes it 5, and connections of 4 or
            // lower are closed when idle or when returned.
            if (generation == info.getGeneration()) {
                info.setGeneration(generation + 1);
            }
            for (Deque<PhysicalConnection> queue : idle.values()) {
                for (Iterator<PhysicalConnection> i = queue.iterator(); i.hasNext(); ) {
                    PhysicalConnection connection = i.next();
                    // <= also catches leftovers of even older generations.
                    if (connection.getGeneration() <= generation) {
                        i.remove();
                        connections.remove(connection);
                        purged.add(connection);
                    }
                }
            }
            notifyAll();
        }
        purged.forEach(PhysicalConnection::destroy);
    }

    /** Replaces all connections by new ones of the pool's account. */
    protected void refreshPool(int min, int max) throws SQLException, ResourceException {
        // resizePool(true) then refills up to the minimum with the pool's own account; lent-out
        // connections are closed when they come back.
        purgeAllPhysicalConnections(info.getGeneration());
        resizePool(true);
    }

    protected void removeOldConnectionQueueAfterUpdatingDataSourceAccounts(PhysicalConnectionGroupInfo oldGroupInfo) {
        Deque<PhysicalConnection> queue;
        synchronized (this) {
            // Only the idle connections of the old account are dropped here.
            queue = idle.remove(oldGroupInfo);
            if (queue == null) {
                return;
            }
            connections.removeAll(queue);
            notifyAll();
        }
        queue.forEach(PhysicalConnection::destroy);
    }

    /**
     * Closes idle connections beyond the minimum (only those idle for a pool period unless forced)
     * and beyond the maximum, then makes connections up to the minimum.
     */
    protected void resizePool(boolean force) throws SQLException, ResourceException {
        List<PhysicalConnection> surplus = new ArrayList<>();
        int missing;
        synchronized (this) {
            if (!working) {
                return;
            }
            // Trims each queue from its tail (the longest idle) while the pool is above its
            // maximum, or above its minimum with the tail idle for a full pool period (any tail
            // when forced). Example: min 2 and 5 pooled with a 60000 ms period: tails idle 60 s or
            // more go, but the count stops at 2.
            int total = connections.size();
            long idleSince = System.currentTimeMillis() - info.getPoolPeriod();
            for (Deque<PhysicalConnection> queue : idle.values()) {
                while (!queue.isEmpty() && (total > info.getMaxPoolSize()
                        || total > info.getMinPoolSize() && (force || queue.peekLast().getStateChangedTime() <= idleSince))) {
                    PhysicalConnection connection = queue.pollLast();
                    connections.remove(connection);
                    surplus.add(connection);
                    total--;
                }
            }
            // Connections still being made count toward the minimum, so refilling doesn't
            // duplicate a step in progress; a negative result makes nothing.
            missing = info.getMinPoolSize() - total - reserved;
        }
        surplus.forEach(PhysicalConnection::destroy);
        if (missing > 0) {
            // Refills with the pool's own account, given as null.
            createAndAddPhysicalConnections(missing, null);
        }
    }

    /** True when the connection needs no enlisting: no transaction, or already shared in it. */
    protected boolean canSkipEnlistConn(PhysicalConnection connection, TransactionImpl tx) {
        // An identity comparison with the connection already shared for the account on this
        // thread.
        return tx == null || matchingInfoToSharedConnMap.get().get(connection.getPhysicalConnectionGroupInfo()) == connection;
    }

    protected List<PhysicalConnectionInfo> getPhysicalConnectionInfoArrayInternal() {
        List<PhysicalConnectionInfo> infos = new ArrayList<>();
        synchronized (this) {
            for (PhysicalConnection connection : connections) {
                // Snapshots are built under the lock so the set doesn't change while iterated.
                infos.add(connection.createPhysicalConnectionInfo());
            }
        }
        return infos;
    }

    public ConnectionPoolStatistics.Count getWaitingThreadCountStatistic() {
        return poolStats.getWaitingThreadCount();
    }

    /** Records the counts of lent-out and idle connections; run by the statistics checker. */
    public synchronized void sampleStatistics() {
        // The active count is derived as pooled connections that are not idle; disposable ones are
        // not in connections and so are left out.
        int idleCount = idle.values().stream().mapToInt(Deque::size).sum();
        poolStats.getIdleCount().set(idleCount);
        poolStats.getActiveCount().set(connections.size() - idleCount);
    }

    /** The stack of a trace without its first frames, which are the pool's own. */
    public static String getConnectionTraceAsString(Throwable trace, int depth) {
        StringBuilder text = new StringBuilder();
        StackTraceElement[] frames = trace.getStackTrace();
        // Example: depth 3 with 10 frames prints frames 3 to 9; a depth at or beyond the length
        // prints nothing.
        for (int i = Math.min(depth, frames.length); i < frames.length; i++) {
            text.append("\tat ").append(frames[i]).append('\n');
        }
        return text.toString();
    }
}
