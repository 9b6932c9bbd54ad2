/*
 * A snapshot of the server's total and free memory in bytes, stored under the two names below and
 * read through typed getters.
 */
package jeus.management.j2ee.servlet;

import java.util.Hashtable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;

import jeus.management.j2ee.statistics.StatsImpl;

/** The memory of the server the web engine runs in, in bytes. */
public class WebEngineStatsImpl extends StatsImpl {
    private static final long serialVersionUID = 1L;

    public static final String TOTAL_MEMORY = "TotalMemory";
    public static final String FREE_MEMORY = "FreeMemory";

    public WebEngineStatsImpl(Hashtable<String, Statistic> statistics) {
        super(statistics);
    }

    /**
     * Returns null if the snapshot map was built without this key.
     */
    public CountStatistic getTotalMemory() {
        return getCount(TOTAL_MEMORY);
    }

    public CountStatistic getFreeMemory() {
        return getCount(FREE_MEMORY);
    }
}
