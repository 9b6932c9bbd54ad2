/*
 * Passes the streams, read timeout, closed state and close of a request connection to a wrapped
 * Socket, so a subclass can stand in wherever a Socket is expected. Only these six methods
 * delegate; any other Socket method runs on the wrapper's own unconnected Socket state.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/** A Socket that passes its streams, timeout and close to the socket it wraps. */
public abstract class SocketWrapper extends Socket {
    /**
     * The socket that does the real I/O; closing the wrapper closes it.
     */
    protected final Socket socket;

    protected SocketWrapper(Socket socket) {
        this.socket = socket;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
