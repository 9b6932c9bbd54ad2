/*
 * A snapshot of a web module's request statistics: total, successful and asynchronous request
 * counts and the time spent on successful requests, each read by name through a typed getter.
 */
package jeus.management.j2ee.servlet;

import java.util.Hashtable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;

import jeus.management.j2ee.statistics.StatsImpl;

/** The request statistics of a web module. */
public class WebModuleStatsImpl extends StatsImpl {
    private static final long serialVersionUID = 1L;

    /**
     * RequestCount minus SuccessfulRequestCount gives the requests not counted as successful, e.g.
     * 100 minus 97 leaves 3.
     */
    public static final String REQUEST_COUNT = "RequestCount";
    public static final String SUCCESSFUL_REQUEST_COUNT = "SuccessfulRequestCount";
    /** Milliseconds spent on the successful requests. */
    public static final String PROCESSING_TIME = "ProcessingTime";
    public static final String ASYNCHRONOUS_PROCESSING_COUNT = "AsynchronousProcessingCount";

    public WebModuleStatsImpl(Hashtable<String, Statistic> statistics) {
        super(statistics);
    }

    public CountStatistic getRequestCount() {
        return getCount(REQUEST_COUNT);
    }

    public CountStatistic getSuccessfulRequestCount() {
        return getCount(SUCCESSFUL_REQUEST_COUNT);
    }

    /**
     * Divided by SuccessfulRequestCount this gives an average, e.g. 4850 ms over 97 successful
     * requests is 50 ms each.
     */
    public CountStatistic getProcessingTime() {
        return getCount(PROCESSING_TIME);
    }

    public CountStatistic getAsynchronousProcessingCount() {
        return getCount(ASYNCHRONOUS_PROCESSING_COUNT);
    }
}
