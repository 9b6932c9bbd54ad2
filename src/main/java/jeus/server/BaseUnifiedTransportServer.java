package jeus.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/**
 * The server's base port. It carries every internal protocol: the first byte of an accepted
 * connection names the protocol, and the connection goes to the handler registered for it.
 */
public class BaseUnifiedTransportServer {
    private static final int PROTOCOL_READ_TIMEOUT = 10000;
    /** The open servers of this JVM by port. */
    private static final Map<Integer, BaseUnifiedTransportServer> servers = new ConcurrentHashMap<>();

    private final ServerSocket serverSocket;
    private final Map<Byte, Consumer<Socket>> handlers = new ConcurrentHashMap<>();
    private final ExecutorService handshakes = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "BaseUnifiedTransport-handshake");
        thread.setDaemon(true);
        return thread;
    });

    /** @param address null to listen on every address */
    public BaseUnifiedTransportServer(InetAddress address, int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, address);
        servers.put(serverSocket.getLocalPort(), this);
        Thread acceptor = new Thread(this::acceptLoop, "BaseUnifiedTransport-acceptor-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** @return the open server on the port, or null */
    public static BaseUnifiedTransportServer getServer(int port) {
        return servers.get(port);
    }

    public InetSocketAddress getAddress() {
        return (InetSocketAddress) serverSocket.getLocalSocketAddress();
    }

    public void register(byte protocol, Consumer<Socket> handler) {
        handlers.put(protocol, handler);
    }

    public void close() throws IOException {
        servers.remove(serverSocket.getLocalPort(), this);
        serverSocket.close();
        handshakes.shutdownNow();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                handshakes.execute(() -> dispatch(socket));
            } catch (IOException | RejectedExecutionException e) {
                // closed, or a failed accept: the loop condition decides
            }
        }
    }

    private void dispatch(Socket socket) {
        try {
            socket.setSoTimeout(PROTOCOL_READ_TIMEOUT);
            InputStream in = socket.getInputStream();
            int protocol = in.read();
            Consumer<Socket> handler = protocol < 0 ? null : handlers.get((byte) protocol);
            if (handler == null) {
                socket.close();
                return;
            }
            socket.setSoTimeout(0);
            handler.accept(socket);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing more to do
            }
        }
    }
}
