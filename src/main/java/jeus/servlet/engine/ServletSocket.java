/*
 * Wraps an accepted socket with the request and connection state the servlet engine tracks:
 * request progress, async processing, protocol upgrade, keep-alive, end of input, trailers and
 * listener wrappers. Three volatile fields move through small enums. requestDone uses them to keep
 * the connection for the next request, hand an upgraded connection back, or close it. Socket read
 * timeouts switch between the descriptor's read and post-data values as a request progresses. For
 * SSL sockets it exposes the session and can force a renegotiation that demands client
 * authentication.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import jeus.servlet.ServletLoggers;
import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.ReadListenerWrapper;
import jeus.servlet.engine.io.WriteListenerWrapper;
import jeus.servlet.http.CaseInsensitiveHeaderNameMap;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.logger.message.JeusMessage_WebContainer1;
import jeus.servlet.ssl.SSLSupport;
import jeus.util.io.IOUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

public class ServletSocket extends SocketWrapper implements SSLSupport {

    protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    /**
     * Per-connection flag, used only when the connection descriptor sets no keep-alive value.
     */
    protected boolean keepAlive = true;

    protected UpgradeHandler upgradeHandler;

    protected boolean supportServletNIO;

    /**
     * Fixed at construction from whether the wrapped socket is an SSLSocket.
     */
    private boolean isSecure;

    protected RequestHeader requestHeader;

    protected HttpRequest httpRequest;

    /**
     * End-of-input flag, cleared by reset and by upgrading.
     */
    protected boolean eof;

    protected Executor executor;

    public CaseInsensitiveHeaderNameMap getTrailerMap() {
        return trailerMap;
    }

    public void setTrailerMap(CaseInsensitiveHeaderNameMap trailerMap) {
        this.trailerMap = trailerMap;
    }

    protected CaseInsensitiveHeaderNameMap trailerMap;
    protected ReadListenerWrapper readListenerWrapper;
    protected WriteListenerWrapper writeListenerWrapper;

    protected final ConnectionDescriptor connectionDescriptor;

    public ServletSocket(Socket socket, ConnectionDescriptor connectionDescriptor) {
        super(socket);
        this.connectionDescriptor = connectionDescriptor;
        this.isSecure = socket instanceof SSLSocket;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void setRequestHeader(RequestHeader requestHeader) {
        this.requestHeader = requestHeader;
    }

    /**
     * Created lazily, so callers never get null here, even after reset clears it.
     */
    public RequestHeader getRequestHeader() {
        if (requestHeader == null) {
            requestHeader = new RequestHeader();
        }
        return requestHeader;
    }

    public void setHttpRequest(HttpRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    /**
     * Idle timeouts, checkWriteAvailable and the listener wrapper setters are not available here
     * and throw UnsupportedOperationException.
     */
    public void setIdleTimeout(long timeout) {
        throw new UnsupportedOperationException();
    }

    public long getIdleTimeout() {
        throw new UnsupportedOperationException();
    }

    public void registerUpgradeHandler(UpgradeHandler upgradeHandler) {
        this.upgradeHandler = upgradeHandler;
    }

    public UpgradeHandler getUpgradeHandler() {
        return upgradeHandler;
    }

    public boolean isSupportServletNIO() {
        return supportServletNIO;
    }

    public void setReadListenerWrapper(ReadListenerWrapper wrapper) throws IOException {
        throw new UnsupportedOperationException();
    }

    public ReadListenerWrapper getReadListenerWrapper() {
        return readListenerWrapper;
    }

    public boolean checkDataAvailable() {
        return false;
    }

    public void setWriteListenerWrapper(WriteListenerWrapper wrapper) throws IOException {
        throw new UnsupportedOperationException();
    }

    public WriteListenerWrapper getWriteListenerWrapper() {
        return writeListenerWrapper;
    }

    public boolean checkWriteAvailable() {
        throw new UnsupportedOperationException();
    }

    public boolean isSecure() {
        return isSecure;
    }

    public void keepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isKeepAlive() {
        // A descriptor value, when set, overrides the flag from keepAlive. For example, a
        // descriptor value of false makes requestDone close the socket even after keepAlive(true).
        return connectionDescriptor.getKeepAlive() == null ? keepAlive : connectionDescriptor.getKeepAlive();
    }

    public void eof() {
        this.eof = true;
    }

    public boolean isEof() {
        return eof;
    }

    public void beforeFinish() {
    }

    /**
     * Drops references tied to the finished request, so the listener wrappers and trailers must be
     * set again for the next request.
     */
    public void afterFinish() {
        readListenerWrapper = null;
        writeListenerWrapper = null;
        trailerMap = null;
    }

    /**
     * Restores the socket to its before-request state so it can be reused under keep-alive.
     */
    public void reset() {
        state = State.REQUEST_DONE;
        asyncState = AsyncState.SYNC;
        upgradeState = UpgradeState.NONE;
        keepAlive = true;
        requestHeader = null;
        httpRequest = null;
        eof = false;

        int readTimeout = connectionDescriptor.getReadTimeout();
        int postdataReadTimeout = connectionDescriptor.getPostdataReadTimeout();
        // requestReadDone may have switched SO_TIMEOUT to the post-data value. When both values
        // are equal nothing changed, so the call is skipped. A failure to set it is ignored.
        if (readTimeout != postdataReadTimeout) {
            try {
                setSoTimeout(readTimeout);
            } catch (SocketException ignore) {
            }
        }
    }

    protected void returnToContainer() {
        // do nothing
    }

    enum State {
        REQUEST_DONE, REQUEST_READ_DONE,
        SERVER_PUSH_REQUEST, SERVER_PUSH_REQUEST_DONE
    }

    /**
     * REQUEST_DONE is both the initial value and the value reset restores between requests.
     */
    protected volatile State state = State.REQUEST_DONE;

    public boolean isRequestDone() {
        return state == State.REQUEST_DONE;
    }

    public void requestReadDone() {
        if (logger.isLoggable(JeusMessage_WebContainer1._2600_LEVEL)) {
            logger.log(JeusMessage_WebContainer1._2600_LEVEL, JeusMessage_WebContainer1._2600, requestHeader, this);
        }
        // Without this state, requestDone closes the socket instead of keeping it alive.
        state = State.REQUEST_READ_DONE;

        int readTimeout = connectionDescriptor.getReadTimeout();
        int postdataReadTimeout = connectionDescriptor.getPostdataReadTimeout();
        // Switches SO_TIMEOUT to the post-data timeout, which reset undoes. The switch is skipped
        // when both values match.
        if (readTimeout != postdataReadTimeout) {
            try {
                setSoTimeout(postdataReadTimeout);
            } catch (SocketException ignore) {
            }
        }
    }

    public boolean isRequestReadDone() {
        return state == State.REQUEST_READ_DONE;
    }

    /**
     * An upgraded socket keeps its protocol state and goes back to the container. A fully read
     * keep-alive request is reset and reused, and anything else is reset and closed silently. For
     * example, if requestReadDone was never called, the socket closes even with keep-alive on.
     */
    public void requestDone() {
        if (logger.isLoggable(JeusMessage_WebContainer1._2601_LEVEL)) {
            logger.log(JeusMessage_WebContainer1._2601_LEVEL, JeusMessage_WebContainer1._2601, requestHeader);
        }
        // requestHeader is cleared but reset is not called, so the UPGRADED state survives.
        if (isUpgraded()) {
            requestHeader = null;
            returnToContainer();
        } else if (isRequestReadDone() && isKeepAlive()) {
            reset();
            returnToContainer();
        } else {
            reset();
            IOUtil.closeSilently(this);
        }
    }

    enum AsyncState {
        SYNC, ASYNC_STARTED, ASYNC_DISPATCHED, ASYNC_COMPLETED
    }

    protected volatile AsyncState asyncState = AsyncState.SYNC;

    public void sync() {
        asyncState = AsyncState.SYNC;
    }

    public boolean isSync() {
        return asyncState == AsyncState.SYNC;
    }

    public void asyncStarted() {
        asyncState = AsyncState.ASYNC_STARTED;
    }

    public boolean isAsyncStarted() {
        return asyncState == AsyncState.ASYNC_STARTED;
    }

    public void asyncDispatched() {
        asyncState = AsyncState.ASYNC_DISPATCHED;
    }

    public boolean isAsyncDispatched() {
        return asyncState == AsyncState.ASYNC_DISPATCHED;
    }

    public void asyncCompleted() {
        asyncState = AsyncState.ASYNC_COMPLETED;
    }

    public boolean isAsyncCompleted() {
        return asyncState == AsyncState.ASYNC_COMPLETED;
    }

    enum UpgradeState {
        NONE, UPGRADE_REQUESTED, UPGRADING, UPGRADED
    }

    protected volatile UpgradeState upgradeState = UpgradeState.NONE;

    public void upgradeRequested() {
        upgradeState = UpgradeState.UPGRADE_REQUESTED;
    }

    public boolean isUpgradeRequested() {
        return upgradeState == UpgradeState.UPGRADE_REQUESTED;
    }

    public void upgrading() {
        upgradeState = UpgradeState.UPGRADING;
        // Clears end of input, so a connection marked ended by earlier parsing is not treated as
        // finished while upgrading.
        eof = false;
    }

    public boolean isUpgrading() {
        return upgradeState == UpgradeState.UPGRADING;
    }

    public void upgraded() {
        upgradeState = UpgradeState.UPGRADED;
    }

    public boolean isUpgraded() {
        return upgradeState == UpgradeState.UPGRADED;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public Executor getExecutor() {
        return executor;
    }

    @Override
    public SSLSession getSSLSession() {
        // A non-SSL socket has no session, so null is returned.
        if (!isSecure()) {
            return null;
        }
        SSLSocket sslSocket = (SSLSocket) socket;
        return sslSocket.getSession();
    }

    @Override
    public void rehandshake() throws IOException {
        if (!isSecure()) {
            return;
        }
        final SSLSocket sslSocket = (SSLSocket) socket;
        SSLSession session = getSSLSession();
        // Invalidating the session keeps the new handshake from resuming it.
        session.invalidate();
        // Client authentication becomes required unless it is already wanted.
        if (!sslSocket.getWantClientAuth()) {
            sslSocket.setNeedClientAuth(true);
        }
        // The listener counts this latch down when the handshake completes, so the wait below
        // blocks until then.
        final CountDownLatch latch = new CountDownLatch(1);
        sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
            @Override
            public void handshakeCompleted(HandshakeCompletedEvent event) {
                latch.countDown();
            }
        });
        int timeout = getSoTimeout();
        // A 100 ms timeout bounds the probe read below. The original timeout is restored after the
        // wait.
        setSoTimeout(100);
        sslSocket.startHandshake();
        // 핸드쉐이크 후 읽힌 데이터가 있으면 오류로 처리한다.
        int read;
        try {
            read = getInputStream().read(new byte[1]);
        } catch (SocketTimeoutException e) {
            // nothing arrived within the 100 ms
            read = 0;
        }
        // Only application data counts as an error. End of stream (-1) and a timeout (0) both
        // pass.
        if (read > 0) {
            if (logger.isLoggable(JeusMessage_WebContainer0._1104_LEVEL)) {
                logger.log(JeusMessage_WebContainer0._1104_LEVEL, JeusMessage_WebContainer0._1104);
            }
            throw new SSLException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1106));
        }

        boolean result = false;
        try {
            // Waits up to 30 seconds. An interrupt leaves result false, which is reported like a
            // timeout.
            result = latch.await(30000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {
        }
        setSoTimeout(timeout);
        if (!result) {
            throw new SocketException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1102));
        }
    }
}
