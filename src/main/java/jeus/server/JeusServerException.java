/*
 * A server-level exception that carries only a message, handed to its superclass.
 */
package jeus.server;

import jeus.util.JeusException;

public class JeusServerException extends JeusException {
    private static final long serialVersionUID = 1L;

    public JeusServerException(String message) {
        super(message);
    }
}
