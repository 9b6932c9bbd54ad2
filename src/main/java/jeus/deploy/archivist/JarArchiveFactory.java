/*
 * Opens a file as a jar archive, or a directory as a directory archive.
 */
package jeus.deploy.archivist;

import java.io.File;
import java.io.IOException;

public class JarArchiveFactory {
    public static AbstractArchive openArchiveStatic(File jar) throws IOException {
        return AbstractArchive.open(jar);
    }
}
