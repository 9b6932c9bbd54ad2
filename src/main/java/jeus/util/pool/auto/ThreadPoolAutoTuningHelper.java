package jeus.util.pool.auto;

import java.util.concurrent.Future;

import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.ThreadPoolExecutor;

/**
 * Tunes a pool's maximum every second: one more thread, up to the limit, while tasks wait in its
 * queue with every thread busy; one less, down to the configured maximum, while none wait.
 */
public class ThreadPoolAutoTuningHelper {
    private static final long PERIOD = 1000;

    private int limit;
    private Future<?> tuner;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void attachAutoTuner(ThreadPoolExecutor executor) {
        int configuredMax = executor.getMaximumPoolSize();
        int max = limit > 0 ? limit : configuredMax * 2;
        tuner = ManagedThreadPoolFactory.getSystemThreadPool().scheduleAtFixedRate(() -> {
            if (executor.isShutdown()) {
                tuner.cancel(false);
                return;
            }
            int current = executor.getMaximumPoolSize();
            if (!executor.getQueue().isEmpty() && executor.getActiveCount() >= current && current < max) {
                executor.setMaximumPoolSize(current + 1);
            } else if (executor.getQueue().isEmpty() && current > configuredMax) {
                executor.setMaximumPoolSize(current - 1);
            }
        }, PERIOD);
    }
}
