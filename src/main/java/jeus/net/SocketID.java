package jeus.net;

/** The address of a service on a server's base port. */
public interface SocketID {
    String getHost();

    int getBasePort();
}
