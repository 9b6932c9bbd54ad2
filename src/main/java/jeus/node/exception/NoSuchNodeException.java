package jeus.node.exception;

/** The domain has no node of the given name. */
public class NoSuchNodeException extends Exception {
    private static final long serialVersionUID = 1L;

    public NoSuchNodeException(String message) {
        super(message);
    }
}
