package jeus.io.handler;

/** What parsing the bytes read on a connection gave: more bytes needed, or a complete message. */
public class ParseResult {
    public enum Result {
        UNDERFLOW, DONE, DONE_AND_BUSY
    }

    private final Result result;
    private final Object message;

    private ParseResult(Result result, Object message) {
        this.result = result;
        this.message = message;
    }

    public static ParseResult underflow(int bytesNeeded) {
        return new ParseResult(Result.UNDERFLOW, null);
    }

    public static ParseResult done(Object message) {
        return new ParseResult(Result.DONE, message);
    }

    /** A complete message that goes to a worker, which keeps the connection busy. */
    public static ParseResult doneAndBusy(Object message) {
        return new ParseResult(Result.DONE_AND_BUSY, message);
    }

    public Result getResult() {
        return result;
    }

    public Object getMessage() {
        return message;
    }
}
