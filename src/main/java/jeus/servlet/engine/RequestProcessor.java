package jeus.servlet.engine;

import jeus.util.io.IOUtil;

/** The work of a connection's request, run by a worker thread. */
public abstract class RequestProcessor implements Runnable {
    protected final ServletSocket socket;

    protected RequestProcessor(ServletSocket socket) {
        this.socket = socket;
    }

    /** Cuts the connection of a request that will not be processed. */
    public void terminate() {
        IOUtil.closeSilently(socket);
    }
}
