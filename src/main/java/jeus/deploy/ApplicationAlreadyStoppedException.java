/*
 * A deployment failure raised for an application that is already stopped.
 */
package jeus.deploy;

public class ApplicationAlreadyStoppedException extends JeusDeploymentException {
    private static final long serialVersionUID = 1L;

    public ApplicationAlreadyStoppedException(String message) {
        super(message);
    }
}
