package jeus.servlet.engine;

import jeus.util.JeusException;

/** A web engine part that cannot be built or started. */
public class ContainerException extends JeusException {
    private static final long serialVersionUID = 1L;

    public ContainerException(String message) {
        super(message);
    }
}
