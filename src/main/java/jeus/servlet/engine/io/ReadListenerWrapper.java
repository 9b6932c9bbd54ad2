package jeus.servlet.engine.io;

/** A servlet's non-blocking read listener on a connection; no connection of this engine supports one yet. */
public class ReadListenerWrapper {
}
