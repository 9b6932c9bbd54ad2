/*
 * Owns a non-blocking socket channel registered for reads with a shared selector, with itself as
 * the key's attachment. read pulls bytes into a buffer that grows as needed and hands it to parse,
 * which loops over the content reader under the socket's lock. Other threads change read interest
 * or resume parsing by posting tasks to the selector thread. Writes block the calling thread on a
 * private selector until every byte is sent, and checkIdle times out a connection that is reading
 * and has been quiet too long.
 */
package jeus.io.impl.nio.handler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ContentReader;
import jeus.io.handler.ParseResult;
import jeus.util.io.IOUtil;

/**
 * One connection of a selector loop: reads into its buffer, has its content reader parse the bytes and
 * take each complete message, writes, and times out. Reads and parses run on the selector thread.
 */
public class NIOStreamHandler {
    public interface TimeoutHandler {
        void timeout(NIOStreamHandler handler);
    }

    private static final int READ_BUFFER_SIZE = 8192;

    private final SocketChannel channel;
    private final SelectionKey key;
    private final Executor selectorThread;
    private final Buffer readBuffer = Buffer.allocate(READ_BUFFER_SIZE);
    private Object socket;
    private ContentReader contentReader;
    private volatile long idleTimeout;
    private volatile TimeoutHandler timeoutHandler;
    private volatile long lastActive = System.currentTimeMillis();
    private volatile Selector writeSelector;

    public NIOStreamHandler(SocketChannel channel, Selector selector, Executor selectorThread) throws IOException {
        this.channel = channel;
        this.selectorThread = selectorThread;
        // Non-blocking mode must come before register, which rejects blocking channels.
        channel.configureBlocking(false);
        key = channel.register(selector, SelectionKey.OP_READ, this);
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public Object getSocket() {
        return socket;
    }

    public void setSocket(Object socket) {
        this.socket = socket;
    }

    public void setContentReader(ContentReader contentReader) {
        this.contentReader = contentReader;
    }

    public void setIdleTimeout(long idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public void setTimeoutHandler(TimeoutHandler timeoutHandler) {
        this.timeoutHandler = timeoutHandler;
    }

    public boolean isOpen() {
        return channel.isOpen();
    }

    public void read() {
        try {
            // A count of -1 means the peer closed its side; any exception from reading or parsing
            // also closes the connection.
            if (channel.read(readBuffer.getByteBuffer()) < 0) {
                close();
                return;
            }
            lastActive = System.currentTimeMillis();
            parse();
        } catch (Throwable t) {
            close();
        }
    }

    /** Parses until more bytes are needed or reading is off; under the socket's lock, so its readers see a message and its state together. */
    private void parse() throws Throwable {
        while (key.isValid()) {
            int before = readBuffer.position();
            // socket and contentReader must be set before the first read, since the lock and the
            // parser come from them.
            synchronized (socket) {
                Object result = contentReader.parseMessage(readBuffer);
                if (!(result instanceof ParseResult)) {
                    return;
                }
                ParseResult parsed = (ParseResult) result;
                if (parsed.getResult() == ParseResult.Result.UNDERFLOW) {
                    // A full buffer holding an incomplete message doubles, e.g. 8192 to 16384
                    // bytes, so the next read has room; otherwise it waits for more bytes.
                    if (readBuffer.position() == readBuffer.capacity()) {
                        readBuffer.grow();
                    }
                    return;
                }
                contentReader.messageReceived(parsed.getMessage());
            }
            int left = readBuffer.position();
            // Stops when nothing is left, when the parser took no bytes, which would loop forever,
            // or when taking a message turned reading off.
            if (left == 0 || left == before || (key.interestOps() & SelectionKey.OP_READ) == 0) {
                return;
            }
        }
    }

    public void notifySelectorAboutPendingRead() {
        selectorThread.execute(() -> {
            try {
                if (key.isValid()) {
                    // Resumes parsing bytes already buffered without waiting for a new read event,
                    // on the selector thread so it never runs beside read.
                    parse();
                }
            } catch (Throwable t) {
                close();
            }
        });
    }

    /** On the selector thread. */
    public void removeEventOp(int ops) {
        key.interestOps(key.interestOps() & ~ops);
    }

    public void addEventOp(int ops) {
        selectorThread.execute(() -> {
            if (key.isValid()) {
                key.interestOps(key.interestOps() | ops);
                // Resets the idle clock so the time spent with reading off is not counted.
                lastActive = System.currentTimeMillis();
            }
        });
    }

    public void checkIdle(long now) {
        TimeoutHandler handler = timeoutHandler;
        // Only a connection that is reading can time out; e.g. timeout 30000, last active at 1000
        // and now 31001 gives 30001 > 30000. The handler is read once so a concurrent change
        // cannot swap it between check and call.
        if (key.isValid() && (key.interestOps() & SelectionKey.OP_READ) != 0 && idleTimeout > 0
                && now - lastActive > idleTimeout && handler != null) {
            handler.timeout(this);
        }
    }

    /**
     * Synchronized so writes from several threads do not interleave their bytes.
     */
    public synchronized void write(byte[] bytes) throws IOException {
        ByteBuffer out = ByteBuffer.wrap(bytes);
        while (out.hasRemaining()) {
            // A zero count means the send buffer is full; the lazily opened selector waits up to a
            // second for writability, and its selected keys are cleared so the next wait reports
            // again.
            if (channel.write(out) == 0) {
                if (writeSelector == null) {
                    writeSelector = Selector.open();
                    channel.register(writeSelector, SelectionKey.OP_WRITE);
                }
                writeSelector.select(1000);
                writeSelector.selectedKeys().clear();
            }
        }
    }

    public void close() {
        // Cancelling the key stops event delivery; the write selector exists only if a write ever
        // stalled.
        key.cancel();
        IOUtil.closeSilently(channel);
        Selector selector = writeSelector;
        if (selector != null) {
            IOUtil.closeSilently(selector);
        }
    }

    @Override
    public String toString() {
        return "NIOStreamHandler[" + channel.socket().getRemoteSocketAddress() + "]";
    }
}
