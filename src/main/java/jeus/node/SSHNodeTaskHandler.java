/*
 * Does node-side work through each node's handler. It builds and runs the shell command that
 * starts a managed server and maps the exit code to a server state. It packs a domain's bin,
 * config and lib directories into a zip under jeus_home, then has the node's installer send,
 * unpack and remove it. It also builds the shared jeus.zip once per process and caches each node's
 * JEUS version. The single instance comes from getNodeManager, which also sets jeusProperties for
 * the OS and trims jeus_home, so it must run before any zipping.
 */
package jeus.node;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBException;

import jeus.node.exception.NoSuchNodeException;
import jeus.node.exception.NodeTaskCommandException;
import jeus.node.exception.SSHCommandException;
import jeus.server.admin.ManagedServerState;
import jeus.util.OS;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage_NodeManager;
import jeus.util.message.JeusMessage_NodeManager_Exception;

public class SSHNodeTaskHandler {
    /**
     * Single instance, created on the first getNodeManager call and reused afterwards.
     */
    private static SSHNodeTaskHandler sshNodeTaskHandler;
    /**
     * File name skipped when zipping. It stays null until getNodeManager sets it, and zipAllFiles
     * compares every file path against it.
     */
    protected static String jeusProperties;
    /**
     * Read once at class load from the jeus.home system property. getNodeManager strips one
     * trailing separator, so cutting jeus_home.length() + 1 characters from a path leaves a
     * relative entry name.
     */
    protected static String jeus_home = System.getProperty("jeus.home");
    protected static String jeusZipFileName = "jeus.zip";
    /**
     * Suffix of the per-domain config zips, for example d1_config.zip; zipAllFiles skips any file
     * ending in it, so an earlier archive is not packed into a new one.
     */
    protected static String configFile = "_config.zip";
    /**
     * Serves as both the once-only flag and the lock object for makeZipFile.
     */
    protected static final AtomicBoolean isJeusZipFileMade = new AtomicBoolean(false);
    /**
     * Caches each node's version together with the start time it was read for; lookups rely on
     * Node's equals and hashCode.
     */
    protected static final ConcurrentHashMap<Node, StartedTimeAndJeusVersion> jeusVersionMap = new ConcurrentHashMap<Node, StartedTimeAndJeusVersion>();

    private static final JeusLogger logger = JeusLogger.getLogger("jeus.node.ssh");

    private SSHNodeTaskHandler() throws JAXBException {
    }

    /**
     * Runs its setup on every call, not only the first. For example, jeus.home "/opt/jeus/"
     * becomes "/opt/jeus"; only one trailing separator is removed per call.
     */
    static SSHNodeTaskHandler getNodeManager() throws JAXBException {
        if (OS.isWindows()) jeusProperties = "jeus.properties.cmd";
        else jeusProperties = "jeus.properties";
        if (jeus_home.endsWith(File.separator)) jeus_home = jeus_home.substring(0, jeus_home.length() - 1);
        if (sshNodeTaskHandler == null) {
            sshNodeTaskHandler = new SSHNodeTaskHandler();
        }
        return sshNodeTaskHandler;
    }

    protected ManagedServerState runStartManagedServerCommand(Node node,
                                                              String dasUrl, String domainName, String serverName, String jeusUser, String jeusPass, boolean force,
                                                              boolean standby, boolean userInputPassword) throws NoSuchNodeException, IOException, NodeTaskCommandException {
        // With dasUrl h:9736, domain d1, server s1 and all flags false, this yields
        // startManagedServer -dasurl 'h:9736' -domain 'd1' -server 's1'   -bootNM on Unix. -bootNM
        // sits inside the non-standby branch, so it is never added when standby is true, and it is
        // left out when the user typed the password.
        String scriptCommand = "startManagedServer -dasurl " + quoteArgument(dasUrl) + " -domain " + quoteArgument(domainName)
                + " -server " + quoteArgument(serverName) + (force ? " -force " : " ")
                + (standby ? " -standby " : " " + (userInputPassword ? "" : " -bootNM "));
        // The user suffix is built here, so empty credentials raise IllegalArgumentException
        // before anything runs on the node. On Unix the whole line looks like cd /opt/jeus;cd
        // bin;./startManagedServer ... -u 'admin' -p 'pw' .
        String fullCommand = getCDPrefix(node.getNodeName()) + scriptCommand + getJeusUserSuffix(jeusUser, jeusPass);
        // The handler's return value is read as the script's exit code in text form.
        String exitCode = node.getNodeHandler().executeCommand(fullCommand);
        ManagedServerState result = getServerStateFromOutput(exitCode);
        if (result == null) {
            throw new SSHCommandException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._10, serverName));
        }

        return result;
    }

    /**
     * Uses the node's JEUS home from NodeTaskHandler, not the local jeus_home. Windows joins the
     * steps with &&, so the script runs only if both cd steps succeed. The Unix form uses ; and
     * ends in ./ so the appended script name runs from bin. A JAXBException from the lookup
     * surfaces as an IOException.
     */
    private String getCDPrefix(String nodeName) throws NoSuchNodeException, IOException {
        try {
            if (OS.isWindows()) {
                return "cd " + NodeTaskHandler.getInstance().getNode(nodeName).getJeusHome() + "&&cd bin&&";
            }
            return "cd " + NodeTaskHandler.getInstance().getNode(nodeName).getJeusHome() + ";cd bin;./";
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }

    /**
     * Rejects a null or empty user or password; the result ends in a space, so further text can
     * follow it.
     */
    private String getJeusUserSuffix(String jeusUser, String jeusPass) {
        if (jeusUser == null || jeusPass == null || jeusUser.length() == 0 || jeusPass.length() == 0) {
            throw new IllegalArgumentException(ErrorMsgManager.getErrorStringMessage(JeusMessage_NodeManager_Exception._11));
        }
        return "-u " + quoteArgument(jeusUser) + " -p " + quoteArgument(jeusPass) + " ";
    }

    /**
     * Wraps one argument, treating null as empty and choosing the style by OS.isWindows(). On Unix
     * it uses single quotes and writes each embedded ' as '\'' (close, escaped quote, reopen), so
     * it's becomes 'it'\''s'. On Windows it uses double quotes and doubles embedded ones, so a"b
     * becomes "a""b".
     */
    private static String quoteArgument(String value) {
        if (value == null) {
            value = "";
        }
        if (OS.isWindows()) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    protected ManagedServerState getServerStateFromOutput(String exitCode) {
        // Matches the exact string: "10" gives RUNNING, "11" gives STANDBY, and anything else,
        // including "10" with a trailing newline, gives FAILED.
        if (exitCode.equals(String.valueOf(10))) {
            return ManagedServerState.RUNNING;
        }
        if (exitCode.equals(String.valueOf(11))) {
            return ManagedServerState.STANDBY;
        }
        return ManagedServerState.FAILED;
    }

    /**
     * For domain d1 this writes jeus_home/d1_config.zip, truncating any earlier file of that name.
     * It then has the node's installer send, unpack and remove the zip, in that order. The local
     * zip stays in place.
     */
    public void sendDomainConfigToServer(String nodeName, String domainName) throws IOException, NodeTaskCommandException, NoSuchNodeException {
        String domainConfigFileName = domainName + configFile;
        File zipFile = new File(jeus_home + File.separator + domainConfigFileName);
        FileOutputStream fos = new FileOutputStream(zipFile);
        ZipOutputStream zos = new ZipOutputStream(fos);

        if (logger.isLoggable(JeusMessage_NodeManager._14_LEVEL)) {
            logger.log(JeusMessage_NodeManager._14_LEVEL, JeusMessage_NodeManager._14, zipFile.getAbsolutePath());
        }
        long startTime = System.currentTimeMillis();
        try {
            // A directory that does not exist adds nothing, because zipAllFiles skips missing
            // paths.
            for (String dir : getDomainDirectoryList(domainName)) {
                File rootDir = new File(dir);
                zos = zipAllFiles(rootDir, zos);
            }
        } finally {
            // Closing in finally releases the file even if zipping fails; the exception then
            // propagates, so the send steps below are skipped.
            zos.close();
        }

        long currentTime = System.currentTimeMillis();
        if (logger.isLoggable(JeusMessage_NodeManager._15_LEVEL)) {
            logger.log(JeusMessage_NodeManager._15_LEVEL, JeusMessage_NodeManager._15, (currentTime - startTime));
        }
        try {
            // Each step looks the node up again; if sendFile fails, unpacking and removal do not
            // happen.
            NodeTaskHandler.getInstance().getNode(nodeName).getNodeHandler().getInstaller().sendFile(domainConfigFileName);
            NodeTaskHandler.getInstance().getNode(nodeName).getNodeHandler().getInstaller().unPackZipFile(domainConfigFileName);
            NodeTaskHandler.getInstance().getNode(nodeName).getNodeHandler().getInstaller().removeZipFile(domainConfigFileName);
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }

    /**
     * For /opt/jeus and d1 the paths are /opt/jeus/domains/d1/bin, /opt/jeus/domains/d1/config and
     * /opt/jeus/domains/d1/lib.
     */
    private String[] getDomainDirectoryList(String domainName) {
        String jeusHomeWithSeparator;
        if (jeus_home.endsWith(File.separator)) {
            jeusHomeWithSeparator = jeus_home;
        } else {
            jeusHomeWithSeparator = jeus_home + File.separator;
        }
        return new String[]{jeusHomeWithSeparator + "domains" + File.separator + domainName + File.separator + "bin",
                jeusHomeWithSeparator + "domains" + File.separator + domainName + File.separator + "config",
                jeusHomeWithSeparator + "domains" + File.separator + domainName + File.separator + "lib"};

    }

    /**
     * Delegates to the node's installer and turns a JAXBException into an IOException.
     */
    public void sendJeus(String nodeName) throws IOException, SSHCommandException, NoSuchNodeException {
        try {
            NodeTaskHandler.getInstance().getNode(nodeName).getNodeHandler().getInstaller().sendJeus();
        } catch (JAXBException e) {
            throw new IOException(e);
        }
    }

    /**
     * Entry names are the absolute path minus jeus_home and one separator, with '/' between the
     * names on every system. With home /opt/jeus,
     * /opt/jeus/domains/d1/config/a.xml becomes domains/d1/config/a.xml, so every target must lie
     * under jeus_home.
     */
    private ZipOutputStream zipAllFiles(File targetFile, ZipOutputStream zos) throws IOException {
        // Each call allocates its own buffer, recursive calls included.
        byte[] buffer = new byte[8192];
        if (targetFile.isDirectory()) {
            if (!targetFile.exists()) return zos;
            for (File file : targetFile.listFiles()) {
                if (file.isDirectory()) {
                    // Empty directories are written as entries ending in '/', so unpacking
                    // recreates them. An unreadable directory, where list() is null, is treated
                    // the same way.
                    if (file.list() == null || file.list().length == 0) {
                        String name = file.getAbsolutePath().substring(jeus_home.length() + 1).replace(File.separatorChar, '/');
                        if (!name.endsWith("/")) {
                            name += "/";
                        }
                        ZipEntry ze = new ZipEntry(name);
                        ze.setTime(file.lastModified());
                        zos.putNextEntry(ze);
                    } else {
                        // A non-empty directory recurses, and the same stream comes back.
                        zos = zipAllFiles(file, zos);
                    }
                } else {
                    // Matching uses the end of the full path, so a file such as myjeus.zip or
                    // d1_config.zip is skipped as well as jeus.zip.
                    if (file.getAbsolutePath().endsWith(jeusZipFileName)
                            || file.getAbsolutePath().endsWith(jeusProperties)
                            || file.getAbsolutePath().endsWith(configFile)) {
                        // an excluded file that is alone in its directory still keeps the directory as an entry
                        File parent = file.getParentFile();
                        if (parent.list().length == 1) {
                            String name = parent.getAbsolutePath().substring(jeus_home.length() + 1).replace(File.separatorChar, '/');
                            if (!name.endsWith("/")) {
                                name += "/";
                            }
                            ZipEntry ze = new ZipEntry(name);
                            // The directory entry takes the excluded file's modification time, not
                            // the directory's.
                            ze.setTime(file.lastModified());
                            zos.putNextEntry(ze);
                        }
                        continue;
                    }
                    // For example, /opt/jeus/domains/d1/lib/x.jar gives the entry
                    // domains/d1/lib/x.jar.
                    ZipEntry ze = new ZipEntry(file.getAbsolutePath().substring(jeus_home.length() + 1).replace(File.separatorChar, '/'));
                    ze.setTime(file.lastModified());
                    zos.putNextEntry(ze);
                    FileInputStream in = new FileInputStream(file);
                    try {
                        int numBytes;
                        // Copies until read returns -1 at end of file; the buffer has a non-zero
                        // length, so read does not return 0 before then.
                        numBytes = in.read(buffer);
                        while (numBytes > 0) {
                            zos.write(buffer, 0, numBytes);
                            numBytes = in.read(buffer);
                        }
                    } finally {
                        in.close();
                    }
                }
            }
        } else {
            // A plain file given as a root is stored directly; a path that does not exist adds no
            // entry.
            if (targetFile.exists()) {
                ZipEntry ze = new ZipEntry(targetFile.getAbsolutePath().substring(jeus_home.length() + 1).replace(File.separatorChar, '/'));
                ze.setTime(targetFile.lastModified());
                zos.putNextEntry(ze);
                FileInputStream in = new FileInputStream(targetFile);
                try {
                    int numBytes;
                    numBytes = in.read(buffer);
                    while (numBytes > 0) {
                        zos.write(buffer, 0, numBytes);
                        numBytes = in.read(buffer);
                    }
                } finally {
                    in.close();
                }
            }
        }
        return zos;
    }

    public void makeZipFile(String[] fileList) throws IOException {
        // The lock makes later callers wait until the first one has finished writing. Because of
        // the flag, only the first call in the process that succeeds builds jeus.zip; later calls
        // return at once, whatever fileList they pass.
        synchronized (isJeusZipFileMade) {
            if (!isJeusZipFileMade.get()) {
                // Deletes any earlier jeus.zip first, then opens a new one at jeus_home/jeus.zip.
                removeJeusZipFile();

                File zipFile = new File(getJeusZipFileFullPath());
                FileOutputStream fos = new FileOutputStream(zipFile);
                ZipOutputStream zos = new ZipOutputStream(fos);
                if (logger.isLoggable(JeusMessage_NodeManager._14_LEVEL)) {
                    logger.log(JeusMessage_NodeManager._14_LEVEL, JeusMessage_NodeManager._14, zipFile.getAbsolutePath());
                }
                long startTime = System.currentTimeMillis();
                try {
                    for (String dir : fileList) {
                        File rootFile = new File(dir);
                        // Each fileList entry is a root that may be a directory or a single file.
                        zos = zipAllFiles(rootFile, zos);
                    }
                } finally {
                    zos.close();
                }
                long currentTime = System.currentTimeMillis();
                if (logger.isLoggable(JeusMessage_NodeManager._15_LEVEL)) {
                    logger.log(JeusMessage_NodeManager._15_LEVEL, JeusMessage_NodeManager._15, (currentTime - startTime));
                }
                // Set only after the stream has closed without error, so a failed build leaves the
                // flag false and the next call starts over.
                isJeusZipFileMade.set(true);
            }
        }
    }

    public static String getJeusZipFileName() {
        return jeusZipFileName;
    }

    /**
     * Logs after deleting, whenever the file existed beforehand.
     */
    private static void removeJeusZipFile() {
        File zipFile = new File(getJeusZipFileFullPath());
        if (zipFile.exists()) {
            zipFile.delete();
            if (logger.isLoggable(JeusMessage_NodeManager._30_LEVEL)) {
                logger.log(JeusMessage_NodeManager._30_LEVEL, JeusMessage_NodeManager._30, getJeusZipFileFullPath());
            }
        }
    }

    private static String getJeusZipFileFullPath() {
        return jeus_home + File.separator + jeusZipFileName;
    }

    /**
     * Returns the cached version while the node's first start time matches. A different time
     * triggers a fresh query that replaces the cache entry. One trailing newline is cut, so
     * "7.0\n" becomes "7.0". If the query throws IOException or NodeTaskCommandException, the
     * result is "-" and nothing is cached, so the next call asks again.
     */
    public String getJeusVersionWithStartedTime(Node node, long firstStartedTime) {
        StartedTimeAndJeusVersion startedTimeAndJeusVersion = jeusVersionMap.get(node);
        if (startedTimeAndJeusVersion != null && startedTimeAndJeusVersion.getFirstStartedTime() == firstStartedTime) {
            return startedTimeAndJeusVersion.getJeusVersion();
        } else {
            String jeusVersion = "-";
            try {
                jeusVersion = node.getNodeHandler().getJeusVersion();
                if (jeusVersion.endsWith("\n")) {
                    jeusVersion = jeusVersion.substring(0, jeusVersion.lastIndexOf("\n"));
                }
                jeusVersionMap.put(node, new StartedTimeAndJeusVersion(firstStartedTime, jeusVersion));
            } catch (IOException e) {
            } catch (NodeTaskCommandException e) {
            }
            return jeusVersion;
        }
    }

    /**
     * Pairs a start time with the version read for it; neither field changes after construction.
     */
    private class StartedTimeAndJeusVersion {
        private long firstStartedTime;
        private String jeusVersion;

        private StartedTimeAndJeusVersion(long firstStartedTime, String jeusVersion) {
            this.firstStartedTime = firstStartedTime;
            this.jeusVersion = jeusVersion;
        }

        private long getFirstStartedTime() {
            return firstStartedTime;
        }

        private String getJeusVersion() {
            return jeusVersion;
        }
    }
}
