/*
 * A serializable snapshot of a worker thread, printed as one line or, when a stack was captured,
 * as a full trace.
 */
package jeus.management.j2ee.servlet;

import java.io.Serializable;

import jeus.util.pool.ManagedThreadPoolFactory;

/** A snapshot of a worker thread: id, name, state and (when taken) its stack. */
public class ThreadStateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final String name;
    private final Thread.State state;
    private final StackTraceElement[] stack;

    public ThreadStateInfo(long id, String name, Thread.State state, StackTraceElement[] stack) {
        this.id = id;
        this.name = name;
        this.state = state;
        this.stack = stack;
    }

    @Override
    public String toString() {
        // Without a stack this prints e.g. "worker-1" Id=42 RUNNABLE; with one,
        // ManagedThreadPoolFactory does the formatting.
        return stack == null ? "\"" + name + "\" Id=" + id + " " + state
                : ManagedThreadPoolFactory.convertStackTraceElementsToString(id, name, state, stack);
    }
}
