package jeus.servlet.http;

/** A request that cannot be read; the error code is the HTTP status to answer. */
public class HttpRequestReaderException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public HttpRequestReaderException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
