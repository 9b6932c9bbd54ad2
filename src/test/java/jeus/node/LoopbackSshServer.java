/*
 * Starts an SSH server bound to loopback that accepts one user and password pair, runs each exec
 * request through /bin/sh -c and serves SFTP; start returns the running server for the caller to
 * stop.
 */
package jeus.node;

import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/** A node's SSH server on 127.0.0.1: password sign-in, /bin/sh -c commands, SFTP. Args: port user password */
public class LoopbackSshServer {
    public static SshServer start(int port, String user, String password) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> u.equals(user) && p.equals(password));
        // The whole command string goes to sh -c, so any quoting in it is interpreted by the
        // shell.
        server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        // start does not block, so joining the current thread keeps the process alive
        // indefinitely.
        Thread.currentThread().join();
    }
}
