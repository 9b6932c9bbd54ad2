package jeus.util.pool.auto;

/** The queue of a worker pool: unbounded, or holding at most capacity tasks. */
public class LinkedBlockingQueue<E> extends java.util.concurrent.LinkedBlockingQueue<E> {
    private static final long serialVersionUID = 1L;

    public LinkedBlockingQueue() {
    }

    public LinkedBlockingQueue(int capacity) {
        super(capacity);
    }
}
