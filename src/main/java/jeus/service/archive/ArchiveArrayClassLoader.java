/*
 * Loads classes and resources from an ordered array of archives, with library loaders consulted
 * before the archives. In parent-first mode loadClass keeps the standard delegation. In
 * child-first mode it looks in its libraries and archives before the parent, except for java.*
 * names. findClass tries each library loader, then the first archive holding the class entry, and
 * defines the class with that archive's location and permissions. Once closed, no archive is read,
 * so only the libraries and the parent can still supply classes.
 */
package jeus.service.archive;

import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import jeus.deploy.archivist.AbstractArchive;

/** Loads classes and resources from its archives in order; child-first, before the parent (java.* always from the parent). */
public class ArchiveArrayClassLoader extends ArchiveClassLoader {
    static {
        // Parallel capable, so getClassLoadingLock gives a lock per class name instead of locking
        // the whole loader.
        registerAsParallelCapable();
    }

    protected final AbstractArchive[] archives;
    private final boolean childFirst;
    /**
     * Consulted in the order they were added, before any archive.
     */
    private final List<LibraryClassLoader> libraryClassLoaders = new ArrayList<>();

    public ArchiveArrayClassLoader(String name, AbstractArchive[] archives, ClassLoader parent, boolean childFirst) {
        super(name, parent);
        this.archives = archives;
        this.childFirst = childFirst;
    }

    /** Libraries whose classes are looked for before the archives'. */
    public void addLibraryClassLoaders(List<LibraryClassLoader> loaders) {
        libraryClassLoaders.addAll(loaders);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // java.* names always go to the parent, because the JDK refuses to define them in a custom
        // loader.
        if (!childFirst || name.startsWith("java.")) {
            return super.loadClass(name, resolve);
        }
        // The per-name lock keeps two threads from defining the same class twice.
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException e) {
                    // Not found in the libraries or archives, so the parent is asked, and its
                    // ClassNotFoundException reaches the caller.
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (LibraryClassLoader library : libraryClassLoaders) {
            try {
                // The first library that loads the name wins, and a failure in one library moves
                // on to the next.
                return library.loadClass(name);
            } catch (ClassNotFoundException e) {
                // not in this library
            }
        }
        // For class a.b.Foo the entry is a/b/Foo.class.
        String entry = name.replace('.', '/') + ".class";
        AbstractArchive archive = isClosed() ? null : findArchive(entry);
        if (archive == null) {
            throw new ClassNotFoundException(name);
        }
        try {
            byte[] bytes = archive.readEntry(entry);
            // The code source is the archive's location with no certificates, and the protection
            // domain binds that archive's permissions to classes defined by this loader.
            CodeSource codeSource = new CodeSource(new java.io.File(archive.getArchiveUri()).toURI().toURL(), (Certificate[]) null);
            return defineClass(name, bytes, 0, bytes.length, new ProtectionDomain(codeSource, archive.getPermissions(), this, null));
        } catch (IOException e) {
            // A read failure is reported as not found, with the IOException kept as the cause.
            throw new ClassNotFoundException(name, e);
        }
    }

    /** The first archive that holds the entry; null if none does. */
    protected AbstractArchive findArchive(String entry) {
        // The first archive in array order wins, both for classes and for single resources.
        for (AbstractArchive archive : archives) {
            if (archive.contains(entry)) {
                return archive;
            }
        }
        return null;
    }

    @Override
    protected URL findResource(String name) {
        AbstractArchive archive = isClosed() ? null : findArchive(name);
        try {
            return archive == null ? null : archive.getEntryURL(name);
        } catch (IOException e) {
            // A failure to build the URL is treated like a missing resource.
            return null;
        }
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        List<URL> urls = new ArrayList<>();
        // Every archive is searched in order, and a closed loader searches none; here an
        // IOException from an archive reaches the caller.
        for (AbstractArchive archive : isClosed() ? new AbstractArchive[0] : archives) {
            URL url = archive.getEntryURL(name);
            if (url != null) {
                urls.add(url);
            }
        }
        return Collections.enumeration(urls);
    }
}
