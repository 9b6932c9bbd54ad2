package jeus.servlet.connection.unified.http2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import jeus.servlet.connection.http.HttpListenerSocket;
import jeus.servlet.engine.ServletSocket;
import jeus.servlet.http.HttpRequest;

/**
 * One stream of an HTTP/2 connection as the request processor's socket: its input stream gives the
 * request's DATA, and what the processor writes (an HTTP/1 response) goes out as HEADERS and DATA
 * on the stream when the processor is done with it.
 */
class Http2Stream extends ServletSocket {
    private static final long CLOSE_CHECK_PERIOD = 200;

    final int id;
    /** What the client still lets this stream send; guarded by the connection's reader. */
    long sendWindow;
    volatile boolean reset;
    private final Http2MessageReader connection;
    private final Deque<byte[]> data = new ArrayDeque<>();
    private boolean inputEnded;
    private final ByteArrayOutputStream response = new ByteArrayOutputStream();
    private boolean finished;

    private final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            synchronized (Http2Stream.this) {
                while (data.isEmpty()) {
                    if (inputEnded || reset || !connection.isOpen()) {
                        return -1;
                    }
                    try {
                        Http2Stream.this.wait(CLOSE_CHECK_PERIOD);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                byte[] first = data.poll();
                int n = Math.min(length, first.length);
                System.arraycopy(first, 0, bytes, offset, n);
                if (n < first.length) {
                    data.push(Arrays.copyOfRange(first, n, first.length));
                }
                return n;
            }
        }
    };

    Http2Stream(int id, Http2MessageReader connection, HttpListenerSocket connectionSocket, HttpRequest request,
                long sendWindow, boolean inputEnded) {
        super(connectionSocket, connectionSocket.getConnectionDescriptor());
        this.id = id;
        this.connection = connection;
        this.sendWindow = sendWindow;
        this.inputEnded = inputEnded;
        setHttpRequest(request);
    }

    /** Request body bytes (null: none), and whether they are the last. */
    synchronized void addData(byte[] bytes, boolean end) {
        if (bytes != null && bytes.length > 0) {
            data.add(bytes);
        }
        inputEnded |= end;
        notifyAll();
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public OutputStream getOutputStream() {
        return response;
    }

    /** The processor is done (the connection would be kept): the response goes out. */
    @Override
    protected void returnToContainer() {
        finish();
    }

    /** The processor is done (the connection would be closed): only the stream ends. */
    @Override
    public void close() {
        finish();
    }

    private void finish() {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        connection.writeResponse(this, response.toByteArray());
    }
}
