package jeus.servlet.http;

/** The first line of a request: method, URI (without its query string), query string and version. */
public class RequestLine {
    /** The versions a request may name; "" is a request line without one. */
    public static final String[] VERSION = {"", "HTTP/0.9", "HTTP/1.0", "HTTP/1.1"};

    private final String method;
    private final String requestUri;
    private final String queryString;
    private final String version;

    public RequestLine(String method, String requestUri, String queryString, String version) {
        this.method = method;
        this.requestUri = requestUri;
        this.queryString = queryString;
        this.version = version;
    }

    public String getMethod() {
        return method;
    }

    public String getRequestUri() {
        return requestUri;
    }

    /** @return null when the URI has no '?' */
    public String getQueryString() {
        return queryString;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return method + " " + requestUri + (queryString == null ? "" : "?" + queryString) + " " + version;
    }
}
