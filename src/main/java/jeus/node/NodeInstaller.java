/*
 * Copies the product and other files to a node over SFTP, each public operation opening its own
 * SSH session through the node's SSHNodeHandler and closing it on return. sendJeus drives the
 * whole sequence: the zip is built locally, sendFile uploads it, unPackZipFile reads it back on
 * the node and writes each entry under the node's home, and removeZipFile deletes the upload. The
 * zip must be uploaded before it can be unpacked or removed. makeDirectories creates missing
 * parent folders recursively and remembers, per operation, each folder it has already handled.
 */
package jeus.node;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBException;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpException;

/** Puts files on a node over SFTP. A file name is relative to jeus.home here and to the node's home there. */
public class NodeInstaller {
    private final Node node;

    NodeInstaller(Node node) {
        this.node = node;
    }

    /**
     * A new SFTP channel over the given session; callers close it together with the session in one
     * try-with-resources.
     */
    private SftpClient sftp(ClientSession session) throws IOException {
        return SftpClientFactory.instance().createSftpClient(session);
    }

    /** Whether the node's home holds the product's start script. */
    boolean isInstalled() throws IOException {
        // stat throws SftpException when the script is absent, which counts as not installed;
        // other IOExceptions, such as a failed sign-in, propagate to the caller.
        try (ClientSession session = node.getNodeHandler().connect(); SftpClient sftp = sftp(session)) {
            sftp.stat(node.getJeusHome() + "/bin/startManagedServer");
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    public void sendFile(String fileName) throws IOException {
        try (ClientSession session = node.getNodeHandler().connect(); SftpClient sftp = sftp(session)) {
            // Only the home folder itself is ensured here, so a fileName with subfolders needs
            // them to exist on the node already.
            makeDirectories(sftp, node.getJeusHome(), new HashSet<>());
            // The local source is jeus.home joined with the name; the remote target is always
            // joined with '/', whatever the local separator.
            sftp.put(Path.of(SSHNodeTaskHandler.jeus_home, fileName), node.getJeusHome() + "/" + fileName);
        }
    }

    /** Unpacks the zip file in the node's home; scripts in bin folders become executable. */
    public void unPackZipFile(String fileName) throws IOException {
        Set<String> directories = new HashSet<>();
        // The zip is streamed from the uploaded remote file, so entries are read and written back
        // over the same session with no local copy.
        try (ClientSession session = node.getNodeHandler().connect(); SftpClient sftp = sftp(session);
             ZipInputStream zip = new ZipInputStream(sftp.read(node.getJeusHome() + "/" + fileName))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                String path = node.getJeusHome() + "/" + name;
                // Directory entries end with '/': the slash is cut before making the folder, e.g.
                // "lib/ext/" gives home + "/lib/ext".
                if (name.endsWith("/")) {
                    makeDirectories(sftp, path.substring(0, path.length() - 1), directories);
                    continue;
                }
                // A file's parent is everything before its last '/', e.g. "bin/startManagedServer"
                // gives home + "/bin"; path always contains the '/' after home.
                makeDirectories(sftp, path.substring(0, path.lastIndexOf('/')), directories);
                try (OutputStream out = sftp.write(path)) {
                    // Copies only the current entry, since ZipInputStream reports end of stream at
                    // the end of each entry.
                    zip.transferTo(out);
                }
                // Matches "bin/x" and "domains/d1/bin/x" but not "bin/sub/x"; matching files get
                // rwxr-xr-x (0755).
                if (name.matches("(domains/[^/]+/)?bin/[^/]+")) {
                    sftp.setStat(path, new SftpClient.Attributes().perms(0755));
                }
            }
        }
    }

    private static void makeDirectories(SftpClient sftp, String directory, Set<String> known) throws IOException {
        // add returns false for a folder already handled in this operation, which skips a repeated
        // stat and ends the climb at a known parent.
        if (!known.add(directory)) {
            return;
        }
        try {
            sftp.stat(directory);
        } catch (SftpException e) {
            // Parents first: the climb cuts the last segment until a stat succeeds or a known
            // folder is reached, and mkdir then runs on the way back down.
            makeDirectories(sftp, directory.substring(0, directory.lastIndexOf('/')), known);
            sftp.mkdir(directory);
        }
    }

    public void removeZipFile(String fileName) throws IOException {
        try (ClientSession session = node.getNodeHandler().connect(); SftpClient sftp = sftp(session)) {
            sftp.remove(node.getJeusHome() + "/" + fileName);
        }
    }

    /** Packs the product (bin, lib and target of jeus.home) once per process and unpacks it in the node's home. */
    public void sendJeus() throws IOException, JAXBException {
        SSHNodeTaskHandler nodeManager = SSHNodeTaskHandler.getNodeManager();
        String home = SSHNodeTaskHandler.jeus_home + File.separator;
        // The three local folders bin, lib and target go into the zip.
        nodeManager.makeZipFile(new String[] {home + "bin", home + "lib", home + "target"});
        String zipFileName = SSHNodeTaskHandler.getJeusZipFileName();
        // Upload, unpack from the uploaded copy, then delete it; each step opens a separate
        // session.
        sendFile(zipFileName);
        unPackZipFile(zipFileName);
        removeZipFile(zipFileName);
    }
}
