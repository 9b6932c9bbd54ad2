package jeus.descriptor;

import jeus.xml.binding.jeusDD.JndiServerType;
import jeus.xml.binding.jeusDD.ServerType;

/** Queries over the configuration of the running server. */
public class ServerDescriptor {
    private final ServerType serverType;

    ServerDescriptor(ServerType serverType) {
        this.serverType = serverType;
    }

    /** The server's JNDI settings; empty ones when it has none. */
    public JndiServerType getJNDIServerDescriptor() {
        return serverType.isSetJndiServer() ? serverType.getJndiServer() : new JndiServerType();
    }
}
