package jeus.servlet.webtob;

/**
 * The connector to the front web server, whose protocol this program does not implement: only the
 * identifiers a socket of it carries.
 */
public interface WJP {
    int connectionId();

    int svri();

    int pushType();
}
