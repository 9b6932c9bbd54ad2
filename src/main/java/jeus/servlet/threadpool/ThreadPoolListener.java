package jeus.servlet.threadpool;

/** Told of the changes a thread-pool check finds, with the change and the new count. */
public interface ThreadPoolListener {
    void poolSizeChanged(int delta, int poolSize);

    void activeWorkerChanged(int delta, int activeCount);

    void stuckWorkerChanged(int delta, int stuckCount);
}
