/*
 * Checked exception carrying just a message, for a persistence unit that cannot be found.
 */
package jeus.persistence.container;

public class PersistenceUnitNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public PersistenceUnitNotFoundException(String message) {
        super(message);
    }
}
