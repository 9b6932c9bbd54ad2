package jeus.node.exception;

/** A command run on a node over SSH failed. */
public class SSHCommandException extends NodeTaskCommandException {
    private static final long serialVersionUID = 1L;

    public SSHCommandException(String message) {
        super(message);
    }
}
