package jeus.servlet.engine;

/** An HTTP status to answer (0: none) and its message. */
public class ErrorCodeAndMessage {
    private final int code;
    private final String message;

    public ErrorCodeAndMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
