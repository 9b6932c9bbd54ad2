package jeus.servlet.http;

/** Reads the trailer fields after the last chunk, like header fields. */
public class TrailerReader extends HeaderReader {
    public TrailerReader(HttpParsingPolicy policy) {
        super(policy);
    }
}
