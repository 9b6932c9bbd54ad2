/*
 * A serializable set of statistics by name that subclasses read with typed getters; the map passed
 * in is stored as is.
 */
package jeus.management.j2ee.statistics;

import java.io.Serializable;
import java.util.Hashtable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

/** A snapshot of statistics by name. */
public class StatsImpl implements Stats, Serializable {
    private static final long serialVersionUID = 1L;

    private final Hashtable<String, Statistic> statistics;

    public StatsImpl(Hashtable<String, Statistic> statistics) {
        this.statistics = statistics;
    }

    @Override
    public Statistic getStatistic(String name) {
        return statistics.get(name);
    }

    /**
     * Casts to CountStatistic, so subclass getters need a count statistic under the name; a
     * missing name gives null.
     */
    protected CountStatistic getCount(String name) {
        return (CountStatistic) statistics.get(name);
    }

    @Override
    public String[] getStatisticNames() {
        // Hashtable order is unspecified, so the returned names come in no fixed order.
        return statistics.keySet().toArray(new String[0]);
    }

    @Override
    public Statistic[] getStatistics() {
        return statistics.values().toArray(new Statistic[0]);
    }
}
