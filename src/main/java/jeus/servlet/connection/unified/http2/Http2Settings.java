package jeus.servlet.connection.unified.http2;

/** A listener's HTTP/2 settings; a listener without them does not take h2c upgrades. HTTP/2 is its own issue. */
public class Http2Settings {
}
