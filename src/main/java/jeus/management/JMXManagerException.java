/*
 * A checked exception that wraps the cause of a failed JMX operation.
 */
package jeus.management;

public class JMXManagerException extends Exception {
    private static final long serialVersionUID = 1L;

    public JMXManagerException(Throwable cause) {
        super(cause);
    }
}
