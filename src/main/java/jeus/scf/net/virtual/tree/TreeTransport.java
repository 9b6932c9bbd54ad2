package jeus.scf.net.virtual.tree;

import java.util.Collection;
import java.util.Set;

import jeus.net.SocketID;
import jeus.scf.SCFBase;
import jeus.scf.net.virtual.VirtualTransport;

/** Members connect to the master (the admin server); the master, which has none, relays between them. */
public class TreeTransport extends VirtualTransport {
    private final SocketID master;

    public TreeTransport(SCFBase base) {
        super(base);
        master = (SocketID) base.getConfig().getTransportSpecificConfig();
    }

    @Override
    protected Collection<SocketID> peerAddresses() {
        return master == null ? Set.of() : Set.of(master);
    }

    @Override
    protected boolean relays() {
        return master == null;
    }

    @Override
    protected String gateway(String target) {
        return master == null ? null : anyPeer();
    }
}
