package jeus.service.archive;

/** Keeps a thread that deployed an application from holding on to its class loader. */
public class ClassLoaderLeakPreventer {
    /** The current thread's context class loader goes back to loader's parent when it is loader; null: nothing. */
    public static void cleanupDeploymentThreadLocal(ClassLoader loader) {
        if (loader != null && Thread.currentThread().getContextClassLoader() == loader) {
            Thread.currentThread().setContextClassLoader(loader.getParent());
        }
    }
}
