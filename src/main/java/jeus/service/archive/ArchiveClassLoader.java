package jeus.service.archive;

/** A class loader over archives; once closed it loads no more classes of its own. */
public abstract class ArchiveClassLoader extends ClassLoader {
    private volatile boolean closed;

    protected ArchiveClassLoader(String name, ClassLoader parent) {
        super(name, parent);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
