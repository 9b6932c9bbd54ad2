package jeus.servlet.webtob;

import java.net.Socket;

import jeus.servlet.engine.ServletSocket;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.util.Rent;

/** A connection from the front web server, with the identifiers of its side of it. Nothing in this program creates one. */
public class WebtoBSocket extends ServletSocket {
    private int connectionId;
    private int svri;
    private int pushType;

    public WebtoBSocket(Socket socket, ConnectionDescriptor connectionDescriptor, WJP connector, Rent<WebtoBSocket> returner) {
        super(socket, connectionDescriptor);
    }

    public void setConnectionId(int connectionId) {
        this.connectionId = connectionId;
    }

    public void setSvri(int svri) {
        this.svri = svri;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }
}
