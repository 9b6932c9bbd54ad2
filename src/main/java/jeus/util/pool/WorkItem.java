package jeus.util.pool;

/** A task run on a managed thread pool. */
public interface WorkItem extends Runnable {
}
