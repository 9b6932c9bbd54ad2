package jeus.servlet.loader;

import java.io.IOException;
import java.lang.instrument.ClassDefinition;

import jeus.deploy.archivist.AbstractArchive;

/** A class that a ContextLoader defined, with the time stamp of its class file as last seen. */
public class ClassEntry {
    private final String className;
    private final AbstractArchive archive;
    private final String entry;
    private long modifiedTime;
    private long previousModifiedTime;

    ClassEntry(String className, AbstractArchive archive, String entry) {
        this.className = className;
        this.archive = archive;
        this.entry = entry;
        modifiedTime = previousModifiedTime = archive.lastModified(entry);
    }

    public String getClassName() {
        return className;
    }

    /** Whether the class file changed since it was last seen; the change counts as seen from now on. */
    boolean checkModified() {
        long now = archive.lastModified(entry);
        if (now == modifiedTime) {
            return false;
        }
        previousModifiedTime = modifiedTime;
        modifiedTime = now;
        return true;
    }

    /** Undoes the last checkModified, so that the change is seen again. */
    public void restoreModifiedTime() {
        modifiedTime = previousModifiedTime;
    }

    /** The class's new definition, from its class file as it is now. */
    public ClassDefinition makeClassDefinition(Class<?> clazz) throws IOException {
        return new ClassDefinition(clazz, archive.readEntry(entry));
    }
}
