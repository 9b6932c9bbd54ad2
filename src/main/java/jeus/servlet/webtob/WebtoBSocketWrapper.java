/*
 * Adapts a ListenerSocket to the WebtoBSocket type. The socket is handed to the superclass
 * constructor and also kept in a field. Every method the class declares forwards straight to that
 * socket. As a result, streams, request and lifecycle flags, async and upgrade state, the executor
 * and SSL queries all read and change the listener socket's state, not state held by this object.
 * The constructor also copies the connection id, svri and push type from the WJP connector once,
 * so later changes on the connector are not picked up.
 */
package jeus.servlet.webtob;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLSession;

import jeus.servlet.connection.ListenerSocket;
import jeus.servlet.connection.UpgradeHandler;
import jeus.servlet.engine.RequestHeader;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.io.ReadListenerWrapper;
import jeus.servlet.engine.io.WriteListenerWrapper;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.util.Rent;

public class WebtoBSocketWrapper extends WebtoBSocket {
    /**
     * Target of every delegated call; assigned once in the constructor and never reassigned, since
     * no shown method writes it.
     */
    private ListenerSocket listenerSocket;
    
    public WebtoBSocketWrapper(ListenerSocket listenerSocket, ConnectionDescriptor desc, WJP connector, Rent<WebtoBSocket> returner) {
        super(listenerSocket, desc, connector, returner);
        this.listenerSocket = listenerSocket;
        // These three values are read from the connector once, after the superclass constructor
        // has finished, so the setters act on an already constructed WebtoBSocket.
        setConnectionId(connector.connectionId());
        setSvri(connector.svri());
        setPushType(connector.pushType());
    }

    /**
     * Both streams are fetched from the listener socket on each call; this class holds no stream
     * of its own, and any IOException comes from that socket.
     */
    public InputStream getInputStream() throws IOException {
        return listenerSocket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return listenerSocket.getOutputStream();
    }

    public void setRequestHeader(RequestHeader requestHeader) {
        listenerSocket.setRequestHeader(requestHeader);
    }

    public RequestHeader getRequestHeader() {
        return listenerSocket.getRequestHeader();
    }
    
    public void setHttpRequest(HttpRequest httpRequest) {
        listenerSocket.setHttpRequest(httpRequest);
    }

    public long getIdleTimeout() {
        return listenerSocket.getIdleTimeout();
    }
    
    public void registerUpgradeHandler(UpgradeHandler upgradeHandler) {
        listenerSocket.registerUpgradeHandler(upgradeHandler);
    }

    public UpgradeHandler getUpgradeHandler() {
        return listenerSocket.getUpgradeHandler();
    }

    public boolean isSupportServletNIO() {
        return listenerSocket.isSupportServletNIO();
    }

    /**
     * Listeners are stored on the listener socket, not here, so a listener set through this
     * wrapper is what anyone querying the listener socket directly will see, and the reverse holds
     * too.
     */
    public void setReadListenerWrapper(ReadListenerWrapper readListenerWrapper) throws IOException {
        listenerSocket.setReadListenerWrapper(readListenerWrapper);
    }

    public ReadListenerWrapper getReadListenerWrapper() {
        return listenerSocket.getReadListenerWrapper();
    }

    public boolean checkDataAvailable() {
        return listenerSocket.checkDataAvailable();
    }

    public void setWriteListenerWrapper(WriteListenerWrapper writeListenerWrapper) throws IOException {
        listenerSocket.setWriteListenerWrapper(writeListenerWrapper);
    }

    public WriteListenerWrapper getWriteListenerWrapper() {
        return listenerSocket.getWriteListenerWrapper();
    }

    public boolean checkWriteAvailable() {
        return listenerSocket.checkWriteAvailable();
    }

    public boolean isSecure() {
        return listenerSocket.isSecure();
    }

    public void keepAlive(boolean keepAlive) {
        listenerSocket.keepAlive(keepAlive);
    }

    public boolean isKeepAlive() {
        return listenerSocket.isKeepAlive();
    }

    /**
     * Flags such as eof, keep-alive and request completion live on the listener socket, so setting
     * one here and reading it back through either object gives the same answer.
     */
    public void eof() {
        listenerSocket.eof();
    }

    public boolean isEof() {
        return listenerSocket.isEof();
    }

    public void beforeFinish() {
        listenerSocket.beforeFinish();
    }

    public void afterFinish() {
        listenerSocket.afterFinish();
    }

    public void reset() {
        listenerSocket.reset();
    }

    public boolean isRequestDone() {
        return listenerSocket.isRequestDone();
    }
    
    public void requestReadDone() {
        listenerSocket.requestReadDone();
    }

    public boolean isRequestReadDone() {
        return listenerSocket.isRequestReadDone();
    }

    public void requestDone() {
        listenerSocket.requestDone();
    }

    public void sync() {
        listenerSocket.sync();
    }

    public boolean isSync() {
        return listenerSocket.isSync();
    }

    /**
     * The async and upgrade pairs below follow the same pattern: each marking method forwards to
     * the listener socket, and the matching is-method reads the value back from there.
     */
    public void asyncStarted() {
        listenerSocket.asyncStarted();
    }

    public boolean isAsyncStarted() {
        return listenerSocket.isAsyncStarted();
    }

    public void asyncDispatched() {
        listenerSocket.asyncDispatched();
    }

    public boolean isAsyncDispatched() {
        return listenerSocket.isAsyncDispatched();
    }

    public void asyncCompleted() {
        listenerSocket.asyncCompleted();
    }

    public boolean isAsyncCompleted() {
        return listenerSocket.isAsyncCompleted();
    }

    public void upgradeRequested() {
        listenerSocket.upgradeRequested();
    }

    public boolean isUpgradeRequested() {
        return listenerSocket.isUpgradeRequested();
    }

    public void upgrading() {
        listenerSocket.upgrading();
    }

    public boolean isUpgrading() {
        return listenerSocket.isUpgrading();
    }

    public void upgraded() {
        listenerSocket.upgraded();
    }

    public boolean isUpgraded() {
        return listenerSocket.isUpgraded();
    }

    public void setExecutor(Executor executor) {
        listenerSocket.setExecutor(executor);
    }

    public Executor getExecutor() {
        return listenerSocket.getExecutor();
    }

    public SSLSession getSSLSession() {
        return listenerSocket.getSSLSession();
    }

    public void rehandshake() throws IOException {
        listenerSocket.rehandshake();
    }

    /**
     * Overrides the protected superclass hook and hands the work to the listener socket's own
     * returnToContainer; the superclass version does not run, since super is not called.
     */
    protected void returnToContainer() {
        listenerSocket.returnToContainer();
    }
}
