package jeus.util;

/** A time budget in milliseconds, counted from its creation. */
public class LeftTime {
    private final long deadline;
    private long leftTime;

    public LeftTime(long millis) {
        leftTime = millis;
        deadline = millis == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + millis;
    }

    /** A budget of 0 means no limit. */
    public static LeftTime getInfiniteLeftTimeIfLeftTimeIsZero(long millis) {
        return new LeftTime(millis == 0 ? Long.MAX_VALUE : millis);
    }

    public long leftTime() {
        return leftTime;
    }

    public void check() {
        if (deadline != Long.MAX_VALUE) leftTime = Math.max(0, deadline - System.currentTimeMillis());
    }
}
