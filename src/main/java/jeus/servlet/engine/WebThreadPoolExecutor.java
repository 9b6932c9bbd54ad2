/*
 * Extends the jeus ThreadPoolExecutor with a back reference to the ThreadPoolManager that owns it
 * and a keepWorker rule that retires a WebThread flagged to drop its ThreadLocals. Both
 * constructors only pass their arguments up; the second also passes the stuck-thread limit, action
 * and monitoring period.
 */
package jeus.servlet.engine;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;

import jeus.util.RejectedExecutionHandler;
import jeus.util.pool.StuckThreadHandlingActionType;
import jeus.util.pool.ThreadPoolExecutor;

/** The worker pool of a listener; a WebThread asked to drop its ThreadLocals ends after its request and is replaced. */
public class WebThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * Set after construction, so it stays null until setThreadPoolManager is called.
     */
    private ThreadPoolManager threadPoolManager;

    public WebThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long maxIdleTime, BlockingQueue<Runnable> queue,
                                 ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, maxIdleTime, queue, threadFactory, handler);
    }

    public WebThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long maxIdleTime, BlockingQueue<Runnable> queue,
                                 ThreadFactory threadFactory, RejectedExecutionHandler handler, long maxThreadActiveTime,
                                 StuckThreadHandlingActionType stuckAction, long monitoringPeriod) {
        super(corePoolSize, maximumPoolSize, maxIdleTime, queue, threadFactory, handler, maxThreadActiveTime, stuckAction, monitoringPeriod);
    }

    public void setThreadPoolManager(ThreadPoolManager threadPoolManager) {
        this.threadPoolManager = threadPoolManager;
    }

    public ThreadPoolManager getThreadPoolManager() {
        return threadPoolManager;
    }

    @Override
    protected boolean keepWorker(Thread worker) {
        // Threads of any other class are always kept; a WebThread is kept while its flag is false,
        // so after setNeededThreadLocalRemove(true) this returns false and the thread is let go.
        return !(worker instanceof WebThread && ((WebThread) worker).isNeededThreadLocalRemove());
    }
}
