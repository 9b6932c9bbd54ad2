/*
 * Creates one shared scheduler with two daemon threads when the class loads, and getInstance hands
 * out that single instance.
 */
package jeus.util.pool;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/** The server's shared scheduler for short timed tasks, on daemon threads. */
public class ScheduledExecutor extends ScheduledThreadPoolExecutor {
    private static final ScheduledExecutor instance = new ScheduledExecutor();

    private ScheduledExecutor() {
        super(2, r -> {
            Thread thread = new Thread(r, "ScheduledExecutor");
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled tasks leave the work queue at once instead of waiting there until their delay
        // has passed.
        setRemoveOnCancelPolicy(true);
    }

    public static ScheduledExecutor getInstance() {
        return instance;
    }
}
