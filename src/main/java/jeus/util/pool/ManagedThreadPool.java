package jeus.util.pool;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** A pool of daemon threads for short tasks and periodic checks. */
public class ManagedThreadPool {
    private final ScheduledThreadPoolExecutor executor;

    ManagedThreadPool(String name, int threads) {
        executor = new ScheduledThreadPoolExecutor(threads, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    /** Runs task every period ms, the first time after one period; cancel the result to stop it. */
    public Future<?> scheduleAtFixedRate(Runnable task, long period) {
        return executor.scheduleAtFixedRate(task, period, period, TimeUnit.MILLISECONDS);
    }
}
