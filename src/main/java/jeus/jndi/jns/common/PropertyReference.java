/*
 * A JNDI Reference giving the class, its object factory and the factory's location.
 */
package jeus.jndi.jns.common;

import javax.naming.Reference;

public class PropertyReference extends Reference {
    private static final long serialVersionUID = 1L;

    public PropertyReference(String className, String factory, String factoryLocation) {
        super(className, factory, factoryLocation);
    }
}
