package jeus.servlet.http;

/** A message read from an HTTP connection. */
public interface HttpMessage {
}
