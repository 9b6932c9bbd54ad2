/*
 * The checked exception that deployment steps throw, with a message and optionally the cause of
 * the failure.
 */
package jeus.deploy;

/** A deployment step failed. */
public class JeusDeploymentException extends Exception {
    private static final long serialVersionUID = 1L;

    public JeusDeploymentException(String message) {
        super(message);
    }

    public JeusDeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
