/*
 * An immutable, serializable record of one servlet's request counts and total successful
 * processing time, for passing to management clients.
 */
package jeus.management.j2ee.servlet;

import java.io.Serializable;

/** The request counts of one servlet of a web module. */
public class ServletInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long totalRequestCount;
    private final int successfulRequestCount;
    /**
     * Covers only successful requests, so the average successful time is this divided by
     * successfulRequestCount, e.g. 900 over 3 gives 300 ms.
     */
    private final long totalSuccessfulProcessingTime;

    public ServletInfo(long totalRequestCount, int successfulRequestCount, long totalSuccessfulProcessingTime) {
        this.totalRequestCount = totalRequestCount;
        this.successfulRequestCount = successfulRequestCount;
        this.totalSuccessfulProcessingTime = totalSuccessfulProcessingTime;
    }

    public long getTotalRequestCount() {
        return totalRequestCount;
    }

    public int getSuccessfulRequestCount() {
        return successfulRequestCount;
    }

    /** Milliseconds. */
    public long getTotalSuccessfulProcessingTime() {
        return totalSuccessfulProcessingTime;
    }
}
