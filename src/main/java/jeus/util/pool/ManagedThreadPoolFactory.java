package jeus.util.pool;

public class ManagedThreadPoolFactory {
    private static final ManagedThreadPool SYSTEM_THREAD_POOL = new ManagedThreadPool("jeus-system", 4);

    public static ManagedThreadPool getSystemThreadPool() {
        return SYSTEM_THREAD_POOL;
    }

    /** A pool of its own for a subsystem's tasks. */
    public static ManagedThreadPool createManagedThreadPool(String name) {
        return new ManagedThreadPool(name, 2);
    }

    /** A thread's stack in the form of a thread dump. */
    public static String convertStackTraceElementsToString(long id, String name, Thread.State state, StackTraceElement[] frames) {
        StringBuilder text = new StringBuilder("\"").append(name).append("\" Id=").append(id).append(' ').append(state);
        for (StackTraceElement frame : frames) {
            text.append("\n\tat ").append(frame);
        }
        return text.append('\n').toString();
    }
}
