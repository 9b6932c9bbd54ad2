/*
 * Polls a thread pool executor and turns the difference from the previous poll into listener
 * calls. checkThreadPool reads the pool size, the active count and the stuck count. It tells each
 * registered listener of every count that moved, then stores the new counts as the baseline. The
 * stored counts start at zero, so the first check reports the full counts as deltas.
 */
package jeus.servlet.threadpool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jeus.util.pool.ThreadPoolExecutor;

/** Compares a pool's counts with the previous check and tells its listeners what changed. */
public class ThreadPoolListenerManager {
    private final ThreadPoolExecutor executor;
    private final List<ThreadPoolListener> listeners = new CopyOnWriteArrayList<>();
    private int poolSize;
    private int activeCount;
    private int stuckCount;

    public ThreadPoolListenerManager(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public void addListener(ThreadPoolListener listener) {
        listeners.add(listener);
    }

    public boolean removeListener(ThreadPoolListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Synchronized so that two checks cannot interleave their reads and baseline updates. For
     * example, a pool size going from 4 to 6 gives poolSizeChanged(2, 6) to every listener. With
     * no listeners the counts are still stored, so a change seen then is not reported later. A
     * listener added or removed during a check does not disturb it, because the loop walks a
     * snapshot of the copy-on-write list.
     */
    public synchronized void checkThreadPool() {
        int newPoolSize = executor.getPoolSize();
        int newActiveCount = executor.getActiveCount();
        int newStuckCount = executor.getStuckWorkersCount();
        for (ThreadPoolListener listener : listeners) {
            if (newPoolSize != poolSize) {
                listener.poolSizeChanged(newPoolSize - poolSize, newPoolSize);
            }
            if (newActiveCount != activeCount) {
                listener.activeWorkerChanged(newActiveCount - activeCount, newActiveCount);
            }
            if (newStuckCount != stuckCount) {
                listener.stuckWorkerChanged(newStuckCount - stuckCount, newStuckCount);
            }
        }
        poolSize = newPoolSize;
        activeCount = newActiveCount;
        stuckCount = newStuckCount;
    }
}
