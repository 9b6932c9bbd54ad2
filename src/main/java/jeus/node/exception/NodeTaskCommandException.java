package jeus.node.exception;

/** A task on a node failed. */
public class NodeTaskCommandException extends Exception {
    private static final long serialVersionUID = 1L;

    public NodeTaskCommandException(String message) {
        super(message);
    }
}
