/*
 * Signs in to a node over SSH with the user, host, port and password of its configuration and runs
 * commands there. One SshClient is shared by every handler and started on first use; each connect
 * opens a new session that the caller must close. execute runs a command on a fresh session, sends
 * stdout and stderr to one stream and waits for the channel to close before reading the exit
 * status; executeCommand and getJeusVersion build on it.
 */
package jeus.node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;

import jeus.node.exception.NodeTaskCommandException;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessage_NodeManager_Exception;
import jeus.xml.binding.jeusDD.NodeType;

/** Runs commands on a node over SSH, signing in with the node's user and password. */
public class SSHNodeHandler {
    /**
     * 30 seconds, applied separately to connecting, signing in and opening a channel.
     */
    private static final long TIMEOUT = 30000;
    private static SshClient client;

    private final Node node;

    SSHNodeHandler(Node node) {
        this.node = node;
    }

    /**
     * synchronized so concurrent first calls create and start only one client.
     */
    private static synchronized SshClient client() {
        if (client == null) {
            client = SshClient.setUpDefaultClient();
            client.start();
        }
        return client;
    }

    ClientSession connect() throws IOException {
        NodeType nodeType = node.getNodeType();
        ClientSession session = client().connect(nodeType.getUser(), nodeType.getHost(), nodeType.getSshPort())
                .verify(TIMEOUT).getSession();
        // If sign-in fails the session is closed before rethrowing, so a failed connect leaves no
        // session open.
        try {
            session.addPasswordIdentity(nodeType.getPassword());
            session.auth().verify(TIMEOUT);
            return session;
        } catch (IOException e) {
            session.close();
            throw e;
        }
    }

    /** Runs the command through the node's shell and returns its exit status. */
    public String executeCommand(String command) throws IOException {
        // Output is discarded; the status becomes text, "null" when the channel reported none.
        return String.valueOf(execute(command, OutputStream.nullOutputStream()));
    }

    private Integer execute(String command, OutputStream out) throws IOException {
        try (ClientSession session = connect(); ChannelExec channel = session.createExecChannel(command)) {
            channel.setOut(out);
            // Both streams go into the same sink, so error text shows in getJeusVersion's result
            // or exception message.
            channel.setErr(out);
            channel.open().verify(TIMEOUT);
            // A timeout of 0 waits without limit until the remote command ends and the channel
            // closes.
            channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 0L);
            return channel.getExitStatus();
        }
    }

    /** What the node's version command prints. */
    public String getJeusVersion() throws IOException, NodeTaskCommandException {
        String command = node.getJeusHome() + "/bin/version";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Integer status = execute(command, out);
        // A missing status counts as failure, like any nonzero one.
        if (status == null || status != 0) {
            throw new NodeTaskCommandException(ErrorMsgManager.getErrorStringMessage(
                    JeusMessage_NodeManager_Exception._13, command, node.getNodeName(), status, out));
        }
        return out.toString();
    }

    public NodeInstaller getInstaller() {
        // A new installer per call; it holds only this node.
        return new NodeInstaller(node);
    }
}
