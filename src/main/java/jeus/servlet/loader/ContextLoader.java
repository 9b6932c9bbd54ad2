package jeus.servlet.loader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.service.archive.ArchiveArrayClassLoader;
import jeus.servlet.engine.Context;

/** The class loader of a web context; it tracks the classes it defines so that changed ones can be swapped or reloaded. */
public class ContextLoader extends ArchiveArrayClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final Context context;
    private final List<ClassEntry> classEntries = new CopyOnWriteArrayList<>();

    /** shared and gracefulRedeploymentStatus do not change how a standalone module's classes load. */
    public ContextLoader(Context context, String uniqueModuleName, AbstractArchive[] classPath, ClassLoader parent,
                         boolean childFirst, boolean shared, GracefulRedeploymentInformation gracefulRedeploymentStatus) {
        super(uniqueModuleName, classPath, parent, childFirst);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isReloadable() {
        return context.getContextDescriptor().isReloadable();
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> loaded = super.findClass(name);
        String entry = name.replace('.', '/') + ".class";
        if (loaded.getClassLoader() == this) {
            classEntries.add(new ClassEntry(name, findArchive(entry), entry));
        }
        return loaded;
    }

    /** The defined classes whose class files changed since they were last seen. */
    public List<ClassEntry> getModifiedClasses() {
        List<ClassEntry> modified = new ArrayList<>();
        for (ClassEntry entry : classEntries) {
            if (entry.checkModified()) {
                modified.add(entry);
            }
        }
        return modified;
    }

    /** Closes the loader and its archives. */
    public void destroy() {
        setClosed(true);
        for (AbstractArchive archive : archives) {
            try {
                archive.close();
            } catch (IOException e) {
                // the archive stays open until it is collected
            }
        }
        classEntries.clear();
    }
}
