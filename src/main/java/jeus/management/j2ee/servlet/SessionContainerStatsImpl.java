/*
 * A snapshot of a standard session container's statistics with no named getters; read them through
 * getStatistic by name.
 */
package jeus.management.j2ee.servlet;

import java.util.Hashtable;

import javax.management.j2ee.statistics.Statistic;

import jeus.management.j2ee.statistics.StatsImpl;

/** The statistics of a standard session container. */
public class SessionContainerStatsImpl extends StatsImpl {
    private static final long serialVersionUID = 1L;

    public SessionContainerStatsImpl(Hashtable<String, Statistic> statistics) {
        super(statistics);
    }
}
