package jeus.net.impl;

import java.io.Serializable;
import java.util.Objects;

import jeus.net.SocketID;

/** A host and base port with the name of the service reached there, e.g. "SCF". Equal by all three. */
public class NodeInfo implements SocketID, Serializable {
    private static final long serialVersionUID = 1L;

    private final String host;
    private final int port;
    private final String service;

    /** @param flag not used by the services here */
    public NodeInfo(String host, int port, String service, boolean flag) {
        this.host = host;
        this.port = port;
        this.service = service;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getBasePort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeInfo && ((NodeInfo) o).port == port && Objects.equals(((NodeInfo) o).host, host)
                && Objects.equals(((NodeInfo) o).service, service);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port, service);
    }

    @Override
    public String toString() {
        return host + ":" + port + "/" + service;
    }
}
