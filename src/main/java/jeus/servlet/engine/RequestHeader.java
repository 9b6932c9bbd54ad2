package jeus.servlet.engine;

/** The request header of a connection read as a stream (the front web server's protocol); HTTP listeners use HttpRequest. */
public class RequestHeader {
}
