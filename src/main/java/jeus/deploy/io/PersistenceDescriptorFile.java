/*
 * Reads a module's META-INF/persistence.xml into the Persistence binding.
 */
package jeus.deploy.io;

import jeus.xml.binding.j2ee.Persistence;

public class PersistenceDescriptorFile extends DescriptorFile {
    public PersistenceDescriptorFile() {
        super("META-INF/persistence.xml", Persistence.class);
    }
}
