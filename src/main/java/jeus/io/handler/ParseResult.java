package jeus.io.handler;

/** What parsing the bytes read on a connection gave: more bytes needed, or a complete message. */
public class ParseResult {
    public enum Result {
        UNDERFLOW, DONE, DONE_AND_BUSY
    }

    private final Result result;
    private final Object message;
    private final int bytesNeeded;

    private ParseResult(Result result, Object message, int bytesNeeded) {
        this.result = result;
        this.message = message;
        this.bytesNeeded = bytesNeeded;
    }

    public static ParseResult underflow(int bytesNeeded) {
        return new ParseResult(Result.UNDERFLOW, null, bytesNeeded);
    }

    public static ParseResult done(Object message) {
        return new ParseResult(Result.DONE, message, 0);
    }

    /** A complete message that goes to a worker, which keeps the connection busy. */
    public static ParseResult doneAndBusy(Object message) {
        return new ParseResult(Result.DONE_AND_BUSY, message, 0);
    }

    public Result getResult() {
        return result;
    }

    public Object getMessage() {
        return message;
    }

    public int getBytesNeeded() {
        return bytesNeeded;
    }
}
