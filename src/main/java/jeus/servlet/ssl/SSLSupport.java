package jeus.servlet.ssl;

import java.io.IOException;

import javax.net.ssl.SSLSession;

/** TLS access of a connection. */
public interface SSLSupport {
    SSLSession getSSLSession();

    /** Renegotiates the connection, asking for the client's certificate. */
    void rehandshake() throws IOException;
}
