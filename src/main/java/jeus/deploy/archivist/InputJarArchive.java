/*
 * Reads the entries of an opened jar file without extracting it. The archive holds the JarFile,
 * and its close method closes it.
 */
package jeus.deploy.archivist;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** A jar (or WAR, zip) read as an archive. */
public class InputJarArchive extends AbstractArchive {
    private final JarFile jarFile;

    public InputJarArchive(JarFile jarFile) {
        this.jarFile = jarFile;
    }

    public JarFile getJarFile() {
        return jarFile;
    }

    @Override
    public String getArchiveUri() {
        return new File(jarFile.getName()).getAbsolutePath();
    }

    @Override
    public boolean contains(String entry) {
        return jarFile.getEntry(entry) != null;
    }

    @Override
    public byte[] readEntry(String entry) throws IOException {
        JarEntry jarEntry = jarFile.getJarEntry(entry);
        // Missing entries and directory entries both give null, as the directory archive's
        // readEntry does.
        if (jarEntry == null || jarEntry.isDirectory()) {
            return null;
        }
        try (InputStream in = jarFile.getInputStream(jarEntry)) {
            return in.readAllBytes();
        }
    }

    @Override
    public URL getEntryURL(String entry) throws IOException {
        // Builds a jar: URL from the jar's absolute path, such as
        // jar:file:/d/app.war!/WEB-INF/web.xml.
        return contains(entry) ? new URL("jar:" + new File(getArchiveUri()).toURI() + "!/" + entry) : null;
    }

    @Override
    public long lastModified(String entry) {
        // Every entry reports the jar file's own time stamp, so any change to the jar counts as a
        // change to each of its entries.
        return new File(jarFile.getName()).lastModified();
    }

    @Override
    public void close() throws IOException {
        jarFile.close();
    }
}
