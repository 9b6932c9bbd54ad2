package jeus.deploy.archivist;

import java.io.File;
import java.io.IOException;

public class FileArchiveFactory {
    /** The directory as an archive to write into; the directory is made when missing. */
    public static FileArchive createArchiveStatic(String dirPath) throws IOException {
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make directory " + dir);
        }
        return new FileArchive(dir);
    }

    public static AbstractArchive openArchiveStatic(File dir) throws IOException {
        return AbstractArchive.open(dir);
    }
}
