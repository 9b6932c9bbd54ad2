package jeus.util;

import java.util.Map;

import jeus.util.pool.ManagedThreadPoolFactory;

/** Facts of this process. */
public class CUtility {
    public static final long thisProcessPID = ProcessHandle.current().pid();

    /** Prints a thread dump of process pid, which must be this process, to its standard output. */
    public static void dumpThreadStack(long pid) {
        StringBuilder dump = new StringBuilder("Full thread dump of process ").append(pid).append('\n');
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            dump.append(ManagedThreadPoolFactory.convertStackTraceElementsToString(thread.getId(), thread.getName(),
                    thread.getState(), entry.getValue()));
        }
        System.out.println(dump);
    }
}
