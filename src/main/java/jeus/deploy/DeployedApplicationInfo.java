/*
 * Keeps the name, path and source time stamp of what was deployed into a generation directory, in
 * a properties file inside that directory. A later deployment can then tell whether the directory
 * already holds the same content. A caller builds an info, sets its time stamps and stores it.
 * Another run loads it back and compares it with isSameApplication.
 */
package jeus.deploy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import jeus.deploy.archivist.FileArchive;

/** What was deployed into a generation directory: the application's name and path and its source's time stamp. */
public class DeployedApplicationInfo {
    /**
     * Both load and store use this hidden file name, so renaming it makes directories written
     * earlier look as if they held no info.
     */
    private static final String FILE_NAME = ".application-info";

    private final Properties properties = new Properties();

    public DeployedApplicationInfo(String applicationName, String applicationPath) {
        properties.setProperty("name", applicationName);
        properties.setProperty("path", applicationPath);
    }

    /** @return null when the directory holds no info */
    public static DeployedApplicationInfo load(FileArchive dir) throws IOException {
        File file = new File(dir.getFile(), FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        // The empty name and path are placeholders that the file's own keys overwrite when it is
        // loaded.
        DeployedApplicationInfo info = new DeployedApplicationInfo("", "");
        try (InputStream in = new FileInputStream(file)) {
            info.properties.load(in);
        }
        return info;
    }

    public boolean isSameApplication(String name, String path, long sourceTimestamp) {
        // Time stamps are compared as decimal text, so a file stored without a sourceTimestamp
        // never matches.
        return name.equals(properties.getProperty("name")) && path.equals(properties.getProperty("path"))
                && String.valueOf(sourceTimestamp).equals(properties.getProperty("sourceTimestamp"));
    }

    public void setSourceTimestamp(long timestamp) {
        properties.setProperty("sourceTimestamp", String.valueOf(timestamp));
    }

    public void setDeploymentTimestamp(long timestamp) {
        properties.setProperty("deploymentTimestamp", String.valueOf(timestamp));
    }

    public void store(FileArchive dir) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dir.getFile(), FILE_NAME))) {
            properties.store(out, null);
        }
    }
}
