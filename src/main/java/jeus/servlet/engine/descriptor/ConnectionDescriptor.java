/*
 * Holds a listener's connection settings, each field set once by the constructor;
 * HttpConnectionDescriptor fills them from an HTTP listener's configuration.
 */
package jeus.servlet.engine.descriptor;

/** A listener's connection settings: its id, worker pool, keep-alive and read timeouts (ms). */
public class ConnectionDescriptor {
    /**
     * ListenerThreadPoolManager also uses it as the worker thread name prefix and as the id given
     * to its cutoff handler.
     */
    private final String listenerId;
    private final ThreadPoolDescriptor threadPoolDescriptor;
    /**
     * Boxed so that null can mean the listener leaves keep-alive to each request.
     */
    private final Boolean keepAlive;
    private final int readTimeout;
    private final int postdataReadTimeout;

    public ConnectionDescriptor(String listenerId, ThreadPoolDescriptor threadPoolDescriptor, Boolean keepAlive,
                                int readTimeout, int postdataReadTimeout) {
        this.listenerId = listenerId;
        this.threadPoolDescriptor = threadPoolDescriptor;
        this.keepAlive = keepAlive;
        this.readTimeout = readTimeout;
        this.postdataReadTimeout = postdataReadTimeout;
    }

    public String getListenerId() {
        return listenerId;
    }

    public ThreadPoolDescriptor getThreadPoolDescriptor() {
        return threadPoolDescriptor;
    }

    /** @return null when each request decides */
    public Boolean getKeepAlive() {
        return keepAlive;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getPostdataReadTimeout() {
        return postdataReadTimeout;
    }
}
