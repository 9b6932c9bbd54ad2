package jeus.server.classloader;

/** The parent of every application's class loader: the server's own classes and libraries. */
public class ApplicationRootClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    public ApplicationRootClassLoader(ClassLoader parent) {
        super("application-root", parent);
    }
}
