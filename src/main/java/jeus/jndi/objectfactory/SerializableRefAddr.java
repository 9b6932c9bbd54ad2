/*
 * A RefAddr whose content is any serializable object, so a Reference carrying it stays
 * serializable when bound.
 */
package jeus.jndi.objectfactory;

import java.io.Serializable;

import javax.naming.RefAddr;

/** A reference address holding a serializable object. */
public class SerializableRefAddr extends RefAddr {
    private static final long serialVersionUID = 1L;
    private final Serializable content;

    public SerializableRefAddr(String addrType, Serializable content) {
        super(addrType);
        this.content = content;
    }

    @Override
    public Object getContent() {
        return content;
    }
}
