/*
 * A deployment failure raised for an application that is already started.
 */
package jeus.deploy;

public class ApplicationAlreadyStartedException extends JeusDeploymentException {
    private static final long serialVersionUID = 1L;

    public ApplicationAlreadyStartedException(String message) {
        super(message);
    }
}
