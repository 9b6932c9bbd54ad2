package jeus.servlet.util;

/** What one reader of a request part gave: the part, or the number of bytes still needed. */
public class ParseResult {
    public enum Result {
        OK, UNDERFLOW
    }

    private final Result result;
    private final Object message;
    private final int value;

    private ParseResult(Result result, Object message, int value) {
        this.result = result;
        this.message = message;
        this.value = value;
    }

    public static ParseResult ok(Object message) {
        return new ParseResult(Result.OK, message, 0);
    }

    public static ParseResult underflow(int bytesNeeded) {
        return new ParseResult(Result.UNDERFLOW, null, bytesNeeded);
    }

    public Result getResult() {
        return result;
    }

    public Object getMessage() {
        return message;
    }

    public int getValue() {
        return value;
    }
}
