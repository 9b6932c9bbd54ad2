/*
 * An error about the domain descriptor that carries only a message.
 */
package jeus.descriptor;

import jeus.util.JeusException;

public class DomainDescriptorException extends JeusException {
    private static final long serialVersionUID = 1L;

    public DomainDescriptorException(String message) {
        super(message);
    }
}
