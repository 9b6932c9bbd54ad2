/*
 * Buffers a request's body as the selector thread delivers it and lets a worker read it through a
 * blocking input stream. The socket's monitor guards the queued buffers, and setBodyBuffer and
 * messageTaken wake waiting readers. reset empties the queue and the trailer before the next
 * request on the connection.
 */
package jeus.servlet.connection.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.connection.ListenerSocket;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;

/**
 * A connection of an HTTP listener. Its input stream gives the request's body as it is read, up to
 * eof (and the trailer, when declared); its output stream writes through the stream handler.
 */
public class HttpListenerSocket extends ListenerSocket {
    /**
     * How often, in ms, a blocked body read wakes to re-check the connection even without a
     * notify.
     */
    private static final long CLOSE_CHECK_PERIOD = 200;

    private final Deque<Buffer> body = new ArrayDeque<>();

    private final InputStream bodyStream = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking with 0xff gives 0 to 255, so a byte with value -1 is not taken for the end
            // of the stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            synchronized (HttpListenerSocket.this) {
                while (body.isEmpty()) {
                    // The stream ends once the connection is closed, or once eof is set and either
                    // the trailer has arrived or none is awaited; if eof is set but a declared
                    // trailer is not yet read, the read keeps waiting.
                    if (!streamHandler.isOpen() || (eof && (trailerMap != null || !awaitsTrailer()))) {
                        return -1;
                    }
                    try {
                        HttpListenerSocket.this.wait(CLOSE_CHECK_PERIOD);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                Buffer first = body.peek();
                // Gives at most what the first buffer holds, so a read may return fewer bytes than
                // asked even when more buffers are queued.
                int n = Math.min(length, first.remaining());
                first.get(bytes, offset, n);
                if (!first.hasRemaining()) {
                    // A buffer leaves the queue only once it has been read to its end.
                    body.poll();
                }
                return n;
            }
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            streamHandler.write(new byte[]{(byte) b});
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            // The stream handler gets only the given range, as an array of its own.
            streamHandler.write(Arrays.copyOfRange(bytes, offset, offset + length));
        }
    };

    public HttpListenerSocket(NIOStreamHandler streamHandler, ConnectionDescriptor connectionDescriptor) {
        super(streamHandler, connectionDescriptor);
    }

    private boolean awaitsTrailer() {
        // A trailer is awaited only on a chunked request that names its fields in a Trailer
        // header.
        return httpRequest != null && httpRequest.isChunked() && httpRequest.getHeader("Trailer") != null;
    }

    @Override
    public InputStream getInputStream() {
        return bodyStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return output;
    }

    public void setTimeoutHandler(HttpTimeoutHandler timeoutHandler) {
        streamHandler.setTimeoutHandler(timeoutHandler);
    }

    /** Adds body bytes of the current request, after those already given. */
    public synchronized void setBodyBuffer(Buffer buffer) {
        // Null and empty buffers are dropped, so bytes are the only thing from this method that
        // wakes a waiting read.
        if (buffer != null && buffer.hasRemaining()) {
            body.add(buffer);
            notifyAll();
        }
    }

    public synchronized void messageTaken() {
        notifyAll();
    }

    @Override
    public synchronized void reset() {
        super.reset();
        body.clear();
        trailerMap = null;
    }
}
