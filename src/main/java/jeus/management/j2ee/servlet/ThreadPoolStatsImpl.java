/*
 * Snapshot of thread-pool statistics, built by ThreadPoolStatsHolder.toValueObject from a version
 * number and a key-to-statistic table. The constructor hands the table to StatsImpl and keeps the
 * version. Every getter reads one key through the inherited getStatistic and casts the result to
 * CountStatistic. The key strings repeat the holder's, and that match is what lets the getters
 * find the entries the holder registered.
 */
package jeus.management.j2ee.servlet;

import java.util.Hashtable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;

import jeus.management.j2ee.statistics.StatsImpl;

public class ThreadPoolStatsImpl extends StatsImpl implements ThreadPoolStats {
    /**
     * Java serialization compares this id between a stream and the class, so changing it stops
     * snapshots written with the old value from being read back.
     */
    private static final long serialVersionUID = -7726086517848282801L;

    /**
     * Each key must equal the one ThreadPoolStatsHolder registers, because the table passed to the
     * constructor is keyed by the holder's strings.
     */
    public final static String ACTIVE_THREAD_COUNT = "ActiveThreadCount";

    public final static String BLOCK_THREAD_COUNT = "BlockThreadCount";

    public final static String MIN_THREAD_COUNT = "MinThreadCount";

    public final static String MAX_THREAD_COUNT = "MaxThreadCount";

    public final static String WAIT_QUEUE_COUNT = "WaitQueueCount";

    public final static String ALL_THREAD_COUNT = "AllThreadCount";

    public final static String TOTAL_CONNECTION_COUNT = "TotalConnectionCount";

    public final static String MAX_QUEUE_COUNT = "MaxQueueCount";

    public final static String CURRENT_QUEUE_COUNT = "CurrentQueueCount";

    public final static String REMAIN_QUEUE_COUNT = "RemainQueueCount";

    public final static String PEAK_QUEUE_COUNT = "PeakQueueCount";

    /**
     * The key is "TotalQueue", matching the holder's string rather than the constant's name.
     */
    public final static String TOTAL_QUEUE_COUNT = "TotalQueue";

    public final static String DIFFERENCE_QUEUE_1M_COUNT = "DifferenceQueue1MCount";

    public final static String DIFFERENCE_QUEUE_5M_COUNT = "DifferenceQueue5MCount";

    public final static String DIFFERENCE_QUEUE_15M_COUNT = "DifferenceQueue15MCount";

    public final static String OVERFLOW_QUEUE_COUNT = "OverflowQueueCount";

    public final static String TOTAL_QUEUE_WAIT_TIME_AVERAGE = "TotalQueueWaitTimeAverage";
    
    public final static String AVERAGE_THREAD_COUNT = "AverageThreadCount";
    
    public final static String REAL_MAX_THREAD_COUNT = "RealMaxThreadCount";
    
    /**
     * The same version numbers as the holder; getStatisticVersion reports which one this snapshot
     * was built with.
     */
    public final static int BLOCKING_VERSION = 1;
    
    public final static int NIO_VERSION = 2;
    
    /**
     * The only constructor always overwrites this initializer, so the field holds whatever number
     * the caller passed, unchecked.
     */
    private int statisticVersion = BLOCKING_VERSION;
    
    /**
     * The table goes to StatsImpl unchanged; the version argument may be any int.
     */
    public ThreadPoolStatsImpl(int statisticVersion, Hashtable<String, Statistic> statMap) {
        super(statMap);
        this.statisticVersion = statisticVersion;
    }

    /**
     * Each getter casts the stored Statistic to CountStatistic, so an entry of another Statistic
     * type under its key throws ClassCastException here.
     */
    public CountStatistic getActiveThreadCount() {
        return (CountStatistic) getStatistic(ACTIVE_THREAD_COUNT);
    }

    public CountStatistic getBlockThreadCount() {
        return (CountStatistic) getStatistic(BLOCK_THREAD_COUNT);
    }

    public CountStatistic getMinThreadCount() {
        return (CountStatistic) getStatistic(MIN_THREAD_COUNT);
    }

    public CountStatistic getMaxThreadCount() {
        return (CountStatistic) getStatistic(MAX_THREAD_COUNT);
    }

    public CountStatistic getWaitQueueCount() {
        return (CountStatistic) getStatistic(WAIT_QUEUE_COUNT);
    }

    public CountStatistic getAllThreadCount() {
        return (CountStatistic) getStatistic(ALL_THREAD_COUNT);
    }
    
    public CountStatistic getAverageThreadCount() {
        return (CountStatistic) getStatistic(AVERAGE_THREAD_COUNT);
    }
    
    public CountStatistic getRealMaxThreadCount() {
        return (CountStatistic) getStatistic(REAL_MAX_THREAD_COUNT);
    }

    public CountStatistic getTotalConnectionCount() {
        return (CountStatistic) getStatistic(TOTAL_CONNECTION_COUNT);
    }

    public CountStatistic getMaxQueueCount() {
        return (CountStatistic) getStatistic(MAX_QUEUE_COUNT);
    }

    public CountStatistic getCurrentQueueCount() {
        return (CountStatistic) getStatistic(CURRENT_QUEUE_COUNT);
    }

    public CountStatistic getRemainQueueCount() {
        return (CountStatistic) getStatistic(REMAIN_QUEUE_COUNT);
    }

    public CountStatistic getPeakQueueCount() {
        return (CountStatistic) getStatistic(PEAK_QUEUE_COUNT);
    }

    public CountStatistic getTotalQueueCount() {
        return (CountStatistic) getStatistic(TOTAL_QUEUE_COUNT);
    }

    public CountStatistic getDifferenceQueue1MCount() {
        return (CountStatistic) getStatistic(DIFFERENCE_QUEUE_1M_COUNT);
    }

    public CountStatistic getDifferenceQueue5MCount() {
        return (CountStatistic) getStatistic(DIFFERENCE_QUEUE_5M_COUNT);
    }

    public CountStatistic getDifferenceQueue15MCount() {
        return (CountStatistic) getStatistic(DIFFERENCE_QUEUE_15M_COUNT);
    }

    /**
     * Reads OVERFLOW_QUEUE_COUNT; like the holder's getter, the name leaves out "Queue".
     */
    public CountStatistic getOverflowCount() {
        return (CountStatistic) getStatistic(OVERFLOW_QUEUE_COUNT);
    }

    /**
     * Reads TOTAL_QUEUE_WAIT_TIME_AVERAGE, which is held as a count statistic.
     */
    public CountStatistic getQueueWaitTimeAverage() {
        return (CountStatistic) getStatistic(TOTAL_QUEUE_WAIT_TIME_AVERAGE);
    }
    
    /**
     * Returns the number given to the constructor, which is BLOCKING_VERSION (1) or NIO_VERSION
     * (2) when the holder was set to one of them.
     */
    public int getStatisticVersion() {
        return statisticVersion;
    }
}
