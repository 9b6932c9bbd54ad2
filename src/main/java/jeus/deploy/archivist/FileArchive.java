/*
 * Reads a directory on disk as an archive. Each entry name is a path relative to the directory,
 * resolved against the directory's absolute form, so results no longer depend on the working
 * directory once the archive is built. Entries are read from the file system on every call,
 * nothing is cached, and close has nothing to release.
 */
package jeus.deploy.archivist;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.stream.Stream;

/** A directory as an archive. */
public class FileArchive extends AbstractArchive {
    private final File file;

    public FileArchive(File file) {
        // Made absolute once, so getArchiveUri and getParentArchive work with a full path.
        this.file = file.getAbsoluteFile();
    }

    @Override
    public String getArchiveUri() {
        return file.getPath();
    }

    public File getFile() {
        return file;
    }

    public FileArchive getParentArchive() {
        return new FileArchive(file.getParentFile());
    }

    /** The names of the entries down to depth levels below the directory ("x.jar", "a/b.txt"). */
    public Enumeration<String> entries(int depth) throws IOException {
        Path root = file.toPath();
        // Depth 1 lists only the direct children, such as "x.jar". The root itself is filtered
        // out, and the list is built before the walk's stream is closed.
        try (Stream<Path> paths = Files.walk(root, depth)) {
            return Collections.enumeration(paths.filter(path -> !path.equals(root))
                    .map(path -> root.relativize(path).toString().replace(File.separatorChar, '/')).toList());
        }
    }

    @Override
    public boolean contains(String entry) {
        return new File(file, entry).exists();
    }

    @Override
    public byte[] readEntry(String entry) throws IOException {
        File entryFile = new File(file, entry);
        return entryFile.isFile() ? Files.readAllBytes(entryFile.toPath()) : null;
    }

    @Override
    public URL getEntryURL(String entry) throws IOException {
        File entryFile = new File(file, entry);
        return entryFile.exists() ? entryFile.toURI().toURL() : null;
    }

    @Override
    public long lastModified(String entry) {
        return new File(file, entry).lastModified();
    }

    @Override
    public void close() {
    }
}
