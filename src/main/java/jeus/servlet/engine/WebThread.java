package jeus.servlet.engine;

import jeus.management.j2ee.servlet.ThreadStateInfo;

/** A worker thread of a web thread pool. */
public class WebThread extends Thread {
    private volatile boolean neededThreadLocalRemove;

    public WebThread(Runnable worker, String name) {
        super(worker, name);
    }

    /** Asks the thread to drop its ThreadLocals: it ends after its current request, and a new thread replaces it. */
    public void setNeededThreadLocalRemove(boolean neededThreadLocalRemove) {
        this.neededThreadLocalRemove = neededThreadLocalRemove;
    }

    public boolean isNeededThreadLocalRemove() {
        return neededThreadLocalRemove;
    }

    /** @param mode 1: id, name and state; 2: also the stack */
    public ThreadStateInfo getThreadStateInfo(int mode) {
        return new ThreadStateInfo(getId(), getName(), getState(), mode >= 2 ? getStackTrace() : null);
    }
}
