/*
 * A snapshot of a distributed session container's statistics, with typed getters for its two
 * passivated-session counts.
 */
package jeus.management.j2ee.servlet;

import java.util.Hashtable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;

import jeus.management.j2ee.statistics.StatsImpl;

/** The statistics of a distributed session container: its passivated sessions and backups. */
public class SessionRouterStatsImpl extends StatsImpl {
    private static final long serialVersionUID = 1L;

    /**
     * Keys under which the constructor's map should hold CountStatistic values; a missing key
     * makes the getter return null and another statistic type makes it throw ClassCastException.
     */
    public static final String PASSIVATED_SESSION_COUNT = "PassivatedSessionCount";
    public static final String PASSIVATED_BACKUP_SESSION_COUNT = "PassivatedBackupSessionCount";

    public SessionRouterStatsImpl(Hashtable<String, Statistic> statistics) {
        super(statistics);
    }

    public CountStatistic getPassivatedSessionCount() {
        return getCount(PASSIVATED_SESSION_COUNT);
    }

    public CountStatistic getPassivatedBackupSessionCount() {
        return getCount(PASSIVATED_BACKUP_SESSION_COUNT);
    }
}
