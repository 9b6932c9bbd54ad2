package jeus.servlet.engine;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes the WebThreads of a pool, named after it: prefix-1, prefix-2, ... */
public class WebThreadPoolThreadFactory implements ThreadFactory {
    private final String threadNamePrefix;
    private final boolean daemon;
    private final AtomicInteger count = new AtomicInteger();

    /** hasDedicatedWork changes nothing in the threads themselves; the pool's stuck-thread action depends on it. */
    public WebThreadPoolThreadFactory(String threadNamePrefix, boolean daemon, boolean hasDedicatedWork) {
        this.threadNamePrefix = threadNamePrefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable worker) {
        WebThread thread = new WebThread(worker, threadNamePrefix + "-" + count.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
