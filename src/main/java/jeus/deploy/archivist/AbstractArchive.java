package jeus.deploy.archivist;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.PermissionCollection;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** A directory or a jar whose entries ("WEB-INF/classes/a/B.class") make up a module or a class path element. */
public abstract class AbstractArchive {
    private PermissionCollection permissions;

    /** The absolute file system path of the directory or jar. */
    public abstract String getArchiveUri();

    public abstract boolean contains(String entry);

    /** The bytes of a file entry; null when there is none. */
    public abstract byte[] readEntry(String entry) throws IOException;

    /** The URL of an entry; null when there is none. */
    public abstract URL getEntryURL(String entry) throws IOException;

    /** The time stamp that changes when the entry changes. */
    public abstract long lastModified(String entry);

    public abstract void close() throws IOException;

    /** A directory or jar entry of this directory archive, opened as an archive. */
    public AbstractArchive getEmbeddedArchive(String entry) throws IOException {
        return open(new File(getArchiveUri(), entry));
    }

    static AbstractArchive open(File file) throws IOException {
        return file.isDirectory() ? new FileArchive(file) : new InputJarArchive(new JarFile(file));
    }

    /** The archive's META-INF/MANIFEST.MF; null when it has none. */
    public Manifest getManifest() throws IOException {
        byte[] bytes = readEntry(JarFile.MANIFEST_NAME);
        return bytes == null ? null : new Manifest(new ByteArrayInputStream(bytes));
    }

    /** The permissions of the code loaded from this archive. */
    public void addPermissions(PermissionCollection permissions) {
        this.permissions = permissions;
    }

    public PermissionCollection getPermissions() {
        return permissions;
    }
}
