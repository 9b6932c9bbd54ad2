/*
 * Runs submitted tasks on worker threads kept in a set guarded by mainLock. execute starts a
 * worker, queues the task or hands it to the rejection handler. Each worker runs its first task,
 * then loops in getTask taking queued tasks until it may leave. A worker holds its own lock only
 * while running a task, which lets interruptIdleWorkers wake just the idle workers when sizes
 * change or on shutdown. When a maximum active time is set, a periodic check on the system thread
 * pool marks workers over it as stuck and applies the configured action once per task.
 */
package jeus.util.pool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import jeus.util.RejectedExecutionHandler;

/**
 * A worker pool: a task starts a new thread (up to the maximum) when no idle thread can take it, else
 * waits in the queue, else is rejected; threads above the core end after maxIdleTime idle. Workers busy
 * with one task longer than maxThreadActiveTime are stuck, and the stuck-thread action applies once.
 */
public class ThreadPoolExecutor implements Executor {
    /**
     * Guards the workers set and every decision based on its size, together with the shutdown flag
     * as execute and getTask read it.
     */
    private final Object mainLock = new Object();
    private final Set<Worker> workers = new HashSet<>();
    /**
     * Workers whose current task has run past maxThreadActiveTime. It is a concurrent set because
     * runWorker removes from it without mainLock, and add returning false keeps the action from
     * applying twice to one task.
     */
    private final Set<Worker> stuckWorkers = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Counts the workers inside a task. workers.size() minus this is the idle count that execute
     * and poolSizeChanged use.
     */
    private final AtomicInteger activeCount = new AtomicInteger();
    private final BlockingQueue<Runnable> queue;
    private final ThreadFactory threadFactory;
    private final RejectedExecutionHandler handler;
    private final long maxThreadActiveTime;
    private final StuckThreadHandlingActionType stuckAction;
    /**
     * The periodic stuck check, or null when maxThreadActiveTime is not positive; shutdown cancels
     * it.
     */
    private final Future<?> stuckCheck;
    /**
     * These settings are volatile because the setters write them without mainLock while workers
     * read them in getTask.
     */
    private volatile int corePoolSize;
    private volatile int maximumPoolSize;
    private volatile long maxIdleTime;
    private volatile boolean shutdown;

    private class Worker implements Runnable {
        /**
         * Held only while the worker runs a task, so a tryLock that succeeds from another thread
         * means the worker is idle.
         */
        private final ReentrantLock lock = new ReentrantLock();
        /**
         * Runs before any queued task; it is null for workers started only to take tasks from the
         * queue.
         */
        private Runnable firstTask;
        private Thread thread;
        /**
         * Start time of the current task in ms, or 0 while the worker is idle; the stuck check and
         * interruptWorker read it.
         */
        private volatile long taskStartTime;
        /**
         * Set once the stuck check has replaced this worker, which then leaves after its current
         * task without a replacement.
         */
        private volatile boolean abandoned;

        @Override
        public void run() {
            runWorker(this);
        }
    }

    public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long maxIdleTime, BlockingQueue<Runnable> queue,
                              ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        // A maxThreadActiveTime of 0 means no stuck check is scheduled.
        this(corePoolSize, maximumPoolSize, maxIdleTime, queue, threadFactory, handler, 0, StuckThreadHandlingActionType.ACTION_NONE, 0);
    }

    public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long maxIdleTime, BlockingQueue<Runnable> queue,
                              ThreadFactory threadFactory, RejectedExecutionHandler handler, long maxThreadActiveTime,
                              StuckThreadHandlingActionType stuckAction, long monitoringPeriod) {
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.maxIdleTime = maxIdleTime;
        this.queue = queue;
        this.threadFactory = threadFactory;
        this.handler = handler;
        this.maxThreadActiveTime = maxThreadActiveTime;
        this.stuckAction = stuckAction;
        // The first check runs one monitoringPeriod after construction, then once every
        // monitoringPeriod ms.
        stuckCheck = maxThreadActiveTime > 0
                ? ManagedThreadPoolFactory.getSystemThreadPool().scheduleAtFixedRate(this::checkStuckWorkers, monitoringPeriod)
                : null;
    }

    @Override
    public void execute(Runnable task) {
        synchronized (mainLock) {
            if (!shutdown) {
                int size = workers.size();
                // A new worker starts below the core size, or below the maximum when the queued
                // tasks are at least the idle workers. Example: with 4 workers, 3 active and 1
                // queued, 1 queued >= 1 idle starts a fifth; with 0 queued the task is queued for
                // the idle one.
                if (size < corePoolSize || (size < maximumPoolSize && queue.size() >= size - activeCount.get())) {
                    addWorker(task);
                    return;
                }
                // Offering fails on a full bounded queue; that case and shutdown both fall through
                // to the handler, which runs after mainLock is released.
                if (queue.offer(task)) {
                    return;
                }
            }
        }
        handler.rejectedExecution(task, this);
    }

    /**
     * Callers hold mainLock. The worker joins workers before its thread starts, so size checks
     * count it at once.
     */
    private void addWorker(Runnable firstTask) {
        Worker worker = new Worker();
        worker.firstTask = firstTask;
        worker.thread = threadFactory.newThread(worker);
        workers.add(worker);
        worker.thread.start();
    }

    private void runWorker(Worker worker) {
        // firstTask is cleared so the worker keeps no reference to a task it has finished.
        Runnable task = worker.firstTask;
        worker.firstTask = null;
        boolean retired = false;
        try {
            while (task != null || (task = getTask(worker)) != null) {
                worker.lock.lock();
                try {
                    Thread.interrupted(); // an idle-worker wake-up is not for this task
                    // The start time and active count are set before the task runs, so the stuck
                    // check and execute see the worker as busy for the whole task.
                    worker.taskStartTime = System.currentTimeMillis();
                    activeCount.incrementAndGet();
                    task.run();
                } catch (Throwable t) {
                    // A failing task goes to the thread's uncaught-exception handler and the
                    // worker goes on to its next task.
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                } finally {
                    activeCount.decrementAndGet();
                    worker.taskStartTime = 0;
                    // Leaving the stuck set after each task makes getStuckWorkersCount count only
                    // tasks that are still running, and lets a later long task be caught again.
                    stuckWorkers.remove(worker);
                    worker.lock.unlock();
                    task = null;
                }
                // The retired test short-circuits, so an abandoned worker is never also counted as
                // retired.
                if (worker.abandoned || (retired = !keepWorker(worker.thread))) {
                    break;
                }
            }
        } finally {
            synchronized (mainLock) {
                // The worker may already be gone from workers through getTask or the stuck check,
                // in which case this remove changes nothing.
                workers.remove(worker);
                // Only a worker that keepWorker retired is replaced; workers leaving on idle
                // timeout, abandonment or shutdown are not.
                if (retired && !shutdown) {
                    addWorker(null);
                }
            }
        }
    }

    /**
     * Returns the next queued task, or null once the worker must leave, having already removed it
     * from workers.
     */
    private Runnable getTask(Worker worker) {
        boolean timedOut = false;
        while (true) {
            boolean timed;
            synchronized (mainLock) {
                int size = workers.size();
                // Checking and removing under one lock keeps two idle workers from both seeing
                // size > core and both leaving. Workers exit after shutdown only once the queue is
                // empty, so queued tasks still run.
                if ((shutdown && queue.isEmpty()) || worker.abandoned || size > maximumPoolSize
                        || (timedOut && size > corePoolSize)) {
                    workers.remove(worker);
                    return null;
                }
                // Workers above the core wait at most maxIdleTime; the rest block until a task
                // arrives or they are interrupted.
                timed = size > corePoolSize;
            }
            try {
                // Example: core 2, 3 workers, maxIdleTime 60000. After 60 s with no task, poll
                // returns null, timedOut is set, and the next pass sees 3 > 2 and removes this
                // worker.
                Runnable task = timed ? queue.poll(maxIdleTime, TimeUnit.MILLISECONDS) : queue.take();
                if (task != null) {
                    return task;
                }
                timedOut = true;
            } catch (InterruptedException e) {
                // An interrupt comes from interruptIdleWorkers or shutdown, so the loop re-checks
                // sizes and shutdown without treating it as a timeout.
                timedOut = false;
            }
        }
    }

    /** false ends the worker after its task; a new one replaces it. */
    protected boolean keepWorker(Thread worker) {
        // The base pool keeps every worker.
        return true;
    }

    /**
     * Copies workers before the loop because the replace actions remove entries from workers
     * inside it.
     */
    private void checkStuckWorkers() {
        long now = System.currentTimeMillis();
        synchronized (mainLock) {
            for (Worker worker : new ArrayList<>(workers)) {
                long start = worker.taskStartTime;
                // Example: with a limit of 60000 ms, a task started at 1000 is stuck at now =
                // 62000 because 61000 > 60000. Idle workers and workers already in stuckWorkers
                // are skipped.
                if (start == 0 || now - start <= maxThreadActiveTime || !stuckWorkers.add(worker)) {
                    continue;
                }
                if (stuckAction == StuckThreadHandlingActionType.ACTION_INTERRUPT || stuckAction == StuckThreadHandlingActionType.ACTION_ALL) {
                    worker.thread.interrupt();
                }
                if (stuckAction == StuckThreadHandlingActionType.ACTION_IGNORE_AND_REPLACE || stuckAction == StuckThreadHandlingActionType.ACTION_ALL) {
                    // The abandoned worker is removed from workers so it no longer counts toward
                    // the pool size. A replacement starts only when the pool is below the core
                    // size. ACTION_NONE only adds the worker to stuckWorkers.
                    worker.abandoned = true;
                    workers.remove(worker);
                    if (!shutdown && workers.size() < corePoolSize) {
                        addWorker(null);
                    }
                }
            }
        }
    }

    public int getStuckWorkersCount() {
        // Includes abandoned workers still running their stuck task, since they leave the set only
        // when that task ends.
        return stuckWorkers.size();
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
        poolSizeChanged();
    }

    public void setMaximumPoolSize(int maximumPoolSize) {
        this.maximumPoolSize = maximumPoolSize;
        poolSizeChanged();
    }

    public void setMaxIdleTime(long maxIdleTime) {
        // Workers already waiting keep their old timeout; the new value applies from their next
        // poll.
        this.maxIdleTime = maxIdleTime;
    }

    private void poolSizeChanged() {
        synchronized (mainLock) {
            // Example: raising the maximum from 4 to 6 with 4 busy workers and 3 queued tasks adds
            // a worker while 3 > idle, going from 0 to 1 idle, then stops at 6.
            while (!shutdown && workers.size() < maximumPoolSize && queue.size() > workers.size() - activeCount.get()) {
                addWorker(null);
            }
            // Waking idle workers makes them re-run getTask's checks, so workers above a lowered
            // maximum leave and the timed wait follows the new core size.
            interruptIdleWorkers();
        }
    }

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public int getPoolSize() {
        synchronized (mainLock) {
            return workers.size();
        }
    }

    public int getActiveCount() {
        return activeCount.get();
    }

    public BlockingQueue<Runnable> getQueue() {
        return queue;
    }

    /**
     * Returns how many workers were started: 0 when the pool is already at its core size or has
     * been shut down.
     */
    public int prestartAllCoreThreads() {
        synchronized (mainLock) {
            int started = 0;
            while (!shutdown && workers.size() < corePoolSize) {
                addWorker(null);
                started++;
            }
            return started;
        }
    }

    public Set<Thread> getWorkerThreadsSnapshot() {
        synchronized (mainLock) {
            // A copy, so callers can walk the threads without holding mainLock.
            Set<Thread> threads = new HashSet<>();
            for (Worker worker : workers) {
                threads.add(worker.thread);
            }
            return threads;
        }
    }

    public void interruptIdleWorkers() {
        synchronized (mainLock) {
            for (Worker worker : workers) {
                // tryLock fails for workers inside a task, so only idle workers are interrupted;
                // one interrupted just as it takes a task clears the flag before running it.
                if (worker.lock.tryLock()) {
                    try {
                        worker.thread.interrupt();
                    } finally {
                        worker.lock.unlock();
                    }
                }
            }
        }
    }

    public boolean interruptWorker(long threadId, boolean onlyIfActive) {
        synchronized (mainLock) {
            for (Worker worker : workers) {
                // With onlyIfActive, an idle worker is not interrupted. Only the first match is
                // interrupted, and true reports that a worker was found.
                if (worker.thread.getId() == threadId && (!onlyIfActive || worker.taskStartTime != 0)) {
                    worker.thread.interrupt();
                    return true;
                }
            }
            return false;
        }
    }

    /** Fills the out arrays; null when no worker has that id. */
    public StackTraceElement[] getStackTrace(long threadId, Thread.State[] stateOut, String[] nameOut) {
        // The stack is read from a snapshot, so mainLock is not held during getStackTrace. Both
        // out arrays need at least one slot and stay untouched when null is returned.
        for (Thread thread : getWorkerThreadsSnapshot()) {
            if (thread.getId() == threadId) {
                stateOut[0] = thread.getState();
                nameOut[0] = thread.getName();
                return thread.getStackTrace();
            }
        }
        return null;
    }

    /** Clears and tells the caller's interrupt flag once no interruptWorker is under way. */
    public boolean checkInterruptedUnderMainLock() {
        synchronized (mainLock) {
            return Thread.interrupted();
        }
    }

    public void shutdown() {
        synchronized (mainLock) {
            // Running tasks are not interrupted. Busy workers keep taking queued tasks until the
            // queue is empty, while execute rejects every new task.
            shutdown = true;
            if (stuckCheck != null) {
                // cancel(false) lets a check that is already running finish.
                stuckCheck.cancel(false);
            }
            // Idle workers wake, see shutdown with an empty queue, and leave.
            interruptIdleWorkers();
        }
    }

    public boolean isShutdown() {
        // True from the call to shutdown on, even while workers are still finishing queued tasks.
        return shutdown;
    }
}
