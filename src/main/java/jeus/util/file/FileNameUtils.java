package jeus.util.file;

import java.io.File;

/** Names of the directories that deployment makes. */
public class FileNameUtils {
    /** The directory that an archive of a module is extracted into: "web.war" gives "web_war". */
    public static String getExtractDirName(String moduleUri) {
        return moduleUri.replace('.', '_');
    }

    /** name with every character but letters, digits, '-' and '_' replaced by '_'. */
    public static String makeFriendlyFileName(String name) {
        return name.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /** The deployment root's directory name for an application's directory or archive. */
    public static String getDeploymentRootName(String applicationPath) {
        return getExtractDirName(new File(applicationPath).getName());
    }
}
