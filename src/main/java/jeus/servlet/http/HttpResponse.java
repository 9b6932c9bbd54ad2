/*
 * Builds a raw HTTP/1.1 response. Callers set the status and headers on the object, then serialize
 * writes the status line, the headers and a computed Content-Length ahead of the body bytes.
 * errorPage makes an HTML body for the current status and adds a Content-Type header, so it must
 * be called before serialize for that header to appear in the output.
 */
package jeus.servlet.http;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** A response's status line and headers, serialized with its body. */
public class HttpResponse implements HttpMessage {
    /**
     * Reason phrases for the statuses listed here. Any other status gets an empty phrase, so 302
     * produces the line "HTTP/1.1 302 " with a trailing space.
     */
    private static final Map<Integer, String> REASONS = Map.ofEntries(Map.entry(200, "OK"),
            Map.entry(400, "Bad Request"), Map.entry(404, "Not Found"), Map.entry(408, "Request Timeout"),
            Map.entry(413, "Payload Too Large"), Map.entry(414, "URI Too Long"),
            Map.entry(417, "Expectation Failed"), Map.entry(431, "Request Header Fields Too Large"),
            Map.entry(500, "Internal Server Error"), Map.entry(505, "HTTP Version Not Supported"));

    private int status;
    /**
     * Headers are written in the order they were first set, and setting a name again replaces its
     * value in place. Names are compared case-sensitively.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public HttpResponse(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public HttpResponse setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** The status line, the headers and Content-Length, then body (null: none). */
    public byte[] serialize(byte[] body) {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ')
                .append(REASONS.getOrDefault(status, "")).append("\r\n");
        headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        int length = body == null ? 0 : body.length;
        // Content-Length comes from the body's length, which is 0 when the body is null. The empty
        // line after it ends the head.
        head.append("Content-Length: ").append(length).append("\r\n\r\n");
        // ISO-8859-1 encodes each char as one byte, so header characters above U+00FF are written
        // as '?'.
        byte[] headBytes = head.toString().getBytes(StandardCharsets.ISO_8859_1);
        byte[] bytes = new byte[headBytes.length + length];
        System.arraycopy(headBytes, 0, bytes, 0, headBytes.length);
        if (body != null) {
            System.arraycopy(body, 0, bytes, headBytes.length, length);
        }
        return bytes;
    }

    /** An HTML page telling the status and message (null: none); sets its Content-Type. */
    public byte[] errorPage(String message) {
        setHeader("Content-Type", "text/html; charset=UTF-8");
        String title = status + " " + REASONS.getOrDefault(status, "");
        // Only & and < are escaped, and & goes first so that the &lt; added next is not escaped
        // again.
        String text = message == null ? "" : "<p>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</p>";
        return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + text + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }
}
