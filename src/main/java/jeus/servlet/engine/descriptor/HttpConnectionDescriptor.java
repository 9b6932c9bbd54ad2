/*
 * Builds the base connection settings from an HttpListenerType and keeps that type to answer the
 * HTTP-specific limits on each call.
 */
package jeus.servlet.engine.descriptor;

import jeus.xml.binding.jeusDD.Http2Type;
import jeus.xml.binding.jeusDD.HttpListenerType;
import jeus.xml.binding.jeusDD.ThreadPoolType;

/** An HTTP listener's settings from the server's web-engine configuration. */
public class HttpConnectionDescriptor extends ConnectionDescriptor {
    private final HttpListenerType type;

    public HttpConnectionDescriptor(HttpListenerType type) {
        // The listener's name becomes its id; a listener without a thread-pool element gets a
        // default ThreadPoolType, and one without a keep-alive setting passes null, so each
        // request decides.
        super(type.getName(), new ThreadPoolDescriptor(type.isSetThreadPool() ? type.getThreadPool() : new ThreadPoolType()),
                type.isSetKeepAlive() ? (Boolean) type.getKeepAlive() : null, type.getReadTimeout(), type.getPostdataReadTimeout());
        this.type = type;
    }

    public String getServerListenerRef() {
        return type.getServerListenerRef();
    }

    public int getMaxHeaderCount() {
        return type.getMaxHeaderCount();
    }

    public int getMaxHeaderSize() {
        return type.getMaxHeaderSize();
    }

    public int getMaxQueryStringSize() {
        return type.getMaxQueryStringSize();
    }

    public long getMaxPostSize() {
        return type.getMaxPostSize();
    }

    /** @return null when the listener has no HTTP/2 settings */
    public Http2Type getHttp2() {
        return type.getHttp2();
    }
}
