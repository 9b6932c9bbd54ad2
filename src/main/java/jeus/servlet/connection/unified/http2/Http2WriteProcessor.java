package jeus.servlet.connection.unified.http2;

/** Writes the HTTP/2 frames of a listener's connections. HTTP/2 is its own issue. */
public class Http2WriteProcessor {
}
