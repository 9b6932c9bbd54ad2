/*
 * A checked deployment failure carrying either a message or the exception that caused it.
 */
package jeus.management.j2ee;

public class DeploymentException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeploymentException(String message) {
        super(message);
    }

    public DeploymentException(Throwable cause) {
        super(cause);
    }
}
