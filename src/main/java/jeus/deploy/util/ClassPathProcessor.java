package jeus.deploy.util;

import java.io.File;
import java.io.IOException;
import java.security.PermissionCollection;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.archivist.JarArchiveFactory;

/** Adds to a class path the archives that an archive's manifest names. */
public class ClassPathProcessor {
    /** The Class-Path entries, relative to the jar's directory, that exist and are not on the class path yet. */
    public static void processClassPath(InputJarArchive jar, List<AbstractArchive> classPath,
                                        PermissionCollection permissions, FileArchive root) throws IOException {
        Manifest manifest = jar.getManifest();
        String value = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        if (value == null) {
            return;
        }
        File dir = new File(jar.getArchiveUri()).getParentFile();
        for (String path : value.trim().split("\\s+")) {
            File file = new File(dir, path).getCanonicalFile();
            if (file.exists() && classPath.stream().noneMatch(archive -> archive.getArchiveUri().equals(file.getPath()))) {
                classPath.add(JarArchiveFactory.openArchiveStatic(file));
            }
        }
    }

    /** The installed optional packages of the Extension-List: none on Java 9 and later, which ignore it. */
    public static void processExtensionList(AbstractArchive archive, List<AbstractArchive> classPath,
                                            PermissionCollection permissions) throws IOException {
    }
}
