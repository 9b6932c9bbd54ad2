/*
 * Deletes file trees and reports the paths that stayed, and unpacks zip entries under a prefix
 * into a directory.
 */
package jeus.util.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
    /** Deletes the file or directory tree and returns the paths left; FileNotFoundException when it does not exist. */
    public static List<Path> remove(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        List<Path> remained = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            // Reverse order sorts each child before its parent, so a directory is emptied before
            // its own delete; failures are collected rather than thrown, and a directory whose
            // child stayed stays too.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                if (!path.toFile().delete()) {
                    remained.add(path);
                }
            }
        }
        return remained;
    }

    public static List<Path> remove(String path) throws IOException {
        return remove(new File(path));
    }

    /** Writes the entries of zip under prefix ("" for all) into dir, named without the prefix. */
    public static void extract(ZipFile zip, String prefix, File dir) throws IOException {
        Path root = dir.toPath().toAbsolutePath().normalize();
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = entries.nextElement();
            // Math.min keeps substring in range for names shorter than the prefix; with prefix
            // "WEB-INF/", entry "WEB-INF/web.xml" lands at dir/web.xml.
            Path target = root.resolve(entry.getName().substring(Math.min(prefix.length(), entry.getName().length()))).normalize();
            // Skipped entries: directories, since createDirectories builds parents on demand;
            // names outside the prefix; and names such as "../x" that normalize outside dir.
            if (entry.isDirectory() || !entry.getName().startsWith(prefix) || !target.startsWith(root)) {
                continue;
            }
            Files.createDirectories(target.getParent());
            try (InputStream in = zip.getInputStream(entry)) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
