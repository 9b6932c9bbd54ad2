package jeus.servlet.util;

/** A header value as it came on the wire (ISO-8859-1). */
public class ByteString {
    private final String value;

    public ByteString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
