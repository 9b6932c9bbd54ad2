package jeus.deploy.util;

import java.io.File;
import java.io.IOException;
import java.security.PermissionCollection;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.archivist.JarArchiveFactory;

/** Adds to a class path the archives that an archive's manifest names (Class-Path, Extension-List). */
public class ClassPathProcessor {
    /** Installed libraries, which Extension-List entries name by their Extension-Name. */
    static final File INSTALLED_LIBRARIES = new File(System.getProperty("jeus.home", "."), "lib" + File.separator + "application");

    /** The Class-Path entries, relative to the jar's directory, that exist and are not on the class path yet. */
    public static void processClassPath(InputJarArchive jar, List<AbstractArchive> classPath,
                                        PermissionCollection permissions, FileArchive root) throws IOException {
        String value = attribute(jar.getManifest(), Attributes.Name.CLASS_PATH.toString());
        if (value != null) {
            File dir = new File(jar.getArchiveUri()).getParentFile();
            for (String path : value.trim().split("\\s+")) {
                add(new File(dir, path), classPath);
            }
        }
    }

    /** The installed libraries whose Extension-Name the archive's Extension-List entries name. */
    public static void processExtensionList(AbstractArchive archive, List<AbstractArchive> classPath,
                                            PermissionCollection permissions) throws IOException {
        Manifest manifest = archive.getManifest();
        String value = attribute(manifest, Attributes.Name.EXTENSION_LIST.toString());
        if (value == null) {
            return;
        }
        File[] installed = INSTALLED_LIBRARIES.listFiles((dir, name) -> name.endsWith(".jar"));
        for (String extension : value.trim().split("\\s+")) {
            String name = attribute(manifest, extension + "-" + Attributes.Name.EXTENSION_NAME);
            File library = null;
            for (int i = 0; installed != null && i < installed.length && library == null; i++) {
                try (JarFile jar = new JarFile(installed[i])) {
                    library = name.equals(attribute(jar.getManifest(), Attributes.Name.EXTENSION_NAME.toString())) ? installed[i] : null;
                }
            }
            if (library == null) {
                throw new IOException("extension " + name + " of " + archive.getArchiveUri() + " is not installed in " + INSTALLED_LIBRARIES);
            }
            add(library, classPath);
        }
    }

    private static String attribute(Manifest manifest, String name) {
        return manifest == null ? null : manifest.getMainAttributes().getValue(name);
    }

    private static void add(File file, List<AbstractArchive> classPath) throws IOException {
        for (AbstractArchive archive : classPath) {
            if (archive.getArchiveUri().equals(file.getAbsolutePath())) {
                return;
            }
        }
        if (file.exists()) {
            classPath.add(JarArchiveFactory.openArchiveStatic(file));
        }
    }
}
