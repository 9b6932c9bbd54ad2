package jeus.util;

import jeus.util.pool.ThreadPoolExecutor;

/** What an executor does with a task it cannot take (full, or shut down). */
public interface RejectedExecutionHandler {
    void rejectedExecution(Runnable r, ThreadPoolExecutor executor);
}
