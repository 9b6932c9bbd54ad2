package jeus.scf.net.virtual.mesh;

import java.util.Collection;

import jeus.net.SocketID;
import jeus.scf.SCFBase;
import jeus.scf.net.virtual.VirtualTransport;

/** Every member connects to every address of the SocketIDProvider, re-read on each heartbeat. */
public class MeshTransport extends VirtualTransport {
    private final SocketIDProvider provider;

    public MeshTransport(SCFBase base) {
        super(base);
        provider = (SocketIDProvider) base.getConfig().getTransportSpecificConfig();
    }

    @Override
    protected Collection<SocketID> peerAddresses() {
        return provider.getCurrentInfos();
    }
}
