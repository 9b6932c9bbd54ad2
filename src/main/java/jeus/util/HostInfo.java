/*
 * Pairs a host name with a port, both fixed by the constructor and carried along when serialized.
 */
package jeus.util;

import java.io.Serializable;

public class HostInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String hostname;
    private final int port;

    public HostInfo(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    /** 0 means the port of this server. */
    public int getPort() {
        return port;
    }
}
