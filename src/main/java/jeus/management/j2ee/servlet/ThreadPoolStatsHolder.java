/*
 * Holds the live count statistics of one thread pool under fixed string keys and turns them into a
 * snapshot object. The constructor calls super() and then registers every key, so each getter has
 * an entry to look up from the start. The getters are thin lookups by key through the inherited
 * getStatistic. toValueObject passes the current version number and the map from
 * getStatisticImplMap to ThreadPoolStatsImpl, which reads the entries back with the same key
 * strings.
 */
package jeus.management.j2ee.servlet;

import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.StatsHolder;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_JMX;

public class ThreadPoolStatsHolder extends StatsHolder {

	/**
	 * These key strings are repeated in ThreadPoolStatsImpl, which looks statistics up by them, so
	 * a key changed here must be changed there as well to keep both sides reading the same
	 * entries.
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
	 * The stored key is "TotalQueue", without the Count suffix the other keys carry; this string,
	 * not the constant's name, is what the snapshot must use.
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
     * Version numbers for the statistic layout; the holder starts at BLOCKING_VERSION (1) and only
     * setStatisticVersion changes it.
     */
    public final static int BLOCKING_VERSION = 1;
    
    public final static int NIO_VERSION = 2;
    
    private int statisticVersion = BLOCKING_VERSION;
    
    public ThreadPoolStatsHolder() {
        super();
        // Registration happens inside the constructor, so every key below has a holder before any
        // getter or toValueObject can be called.
        init();
    }

    /**
     * Registers nineteen count statistics, one per key. Eight take their description from the
     * message bundle; the eleven connection and queue entries from TOTAL_CONNECTION_COUNT through
     * TOTAL_QUEUE_WAIT_TIME_AVERAGE get an empty description.
     */
    private void init() {
    	createCountStatistic(ACTIVE_THREAD_COUNT,  JeusMessageBundles.getMessage(JeusMessage_JMX._220));
        createCountStatistic(BLOCK_THREAD_COUNT,JeusMessageBundles.getMessage(JeusMessage_JMX._221));	
        createCountStatistic(MIN_THREAD_COUNT,JeusMessageBundles.getMessage(JeusMessage_JMX._222));	
        createCountStatistic(MAX_THREAD_COUNT,JeusMessageBundles.getMessage(JeusMessage_JMX._223));	
        createCountStatistic(WAIT_QUEUE_COUNT,JeusMessageBundles.getMessage(JeusMessage_JMX._224));	
        createCountStatistic(ALL_THREAD_COUNT,JeusMessageBundles.getMessage(JeusMessage_JMX._225));	
        createCountStatistic(TOTAL_CONNECTION_COUNT,"");	
        createCountStatistic(MAX_QUEUE_COUNT,"");
        createCountStatistic(CURRENT_QUEUE_COUNT,"");	
        createCountStatistic(REMAIN_QUEUE_COUNT,"");
        createCountStatistic(PEAK_QUEUE_COUNT,"");
        createCountStatistic(TOTAL_QUEUE_COUNT,"");
        createCountStatistic(DIFFERENCE_QUEUE_1M_COUNT,"");
        createCountStatistic(DIFFERENCE_QUEUE_5M_COUNT,"");
        createCountStatistic(DIFFERENCE_QUEUE_15M_COUNT,"");
        createCountStatistic(OVERFLOW_QUEUE_COUNT,"");
        createCountStatistic(TOTAL_QUEUE_WAIT_TIME_AVERAGE,"");
        createCountStatistic(AVERAGE_THREAD_COUNT, JeusMessageBundles.getMessage(JeusMessage_JMX._285));
        createCountStatistic(REAL_MAX_THREAD_COUNT, JeusMessageBundles.getMessage(JeusMessage_JMX._286));
    }

	/**
	 * Each getter returns whatever getStatistic yields for its key; the set of keys is fixed once
	 * by init.
	 */
	public CountStatisticHolder getActiveThreadCount() {
		return getStatistic(ACTIVE_THREAD_COUNT);
	}
    
	public CountStatisticHolder getBlockThreadCount() {
		return getStatistic(BLOCK_THREAD_COUNT);
	}
    
	public CountStatisticHolder getMinThreadCount() {
		return getStatistic(MIN_THREAD_COUNT);
	}

	public CountStatisticHolder getMaxThreadCount() {
		return getStatistic(MAX_THREAD_COUNT);
	}

    public CountStatisticHolder getAverageThreadCount() {
        return getStatistic(AVERAGE_THREAD_COUNT);
    }
    
    public CountStatisticHolder getRealMaxThreadCount() {
        return getStatistic(REAL_MAX_THREAD_COUNT);
    }
    
	public CountStatisticHolder getWaitQueueCount() {
		return getStatistic(WAIT_QUEUE_COUNT);
	}

	public CountStatisticHolder getAllThreadCount() {
		return getStatistic(ALL_THREAD_COUNT);
	}

	public CountStatisticHolder getTotalConnectionCount() {
		return getStatistic(TOTAL_CONNECTION_COUNT);
	}

	public CountStatisticHolder getMaxQueueCount() {
		return getStatistic(MAX_QUEUE_COUNT);
	}

	public CountStatisticHolder getCurrentQueueCount() {
		return getStatistic(CURRENT_QUEUE_COUNT);
	}

	public CountStatisticHolder getRemainQueueCount() {
		return getStatistic(REMAIN_QUEUE_COUNT);
	}

	public CountStatisticHolder getPeakQueueCount() {
		return getStatistic(PEAK_QUEUE_COUNT);
	}

	public CountStatisticHolder getTotalQueueCount() {
		return getStatistic(TOTAL_QUEUE_COUNT);
	}

	public CountStatisticHolder getDifferenceQueue1MCount() {
		return getStatistic(DIFFERENCE_QUEUE_1M_COUNT);
	}

	public CountStatisticHolder getDifferenceQueue5MCount() {
		return getStatistic(DIFFERENCE_QUEUE_5M_COUNT);
	}

	public CountStatisticHolder getDifferenceQueue15MCount() {
		return getStatistic(DIFFERENCE_QUEUE_15M_COUNT);
	}

	/**
	 * Named getOverflowCount although its key is OVERFLOW_QUEUE_COUNT; the snapshot class uses the
	 * same getter name.
	 */
	public CountStatisticHolder getOverflowCount() {
		return getStatistic(OVERFLOW_QUEUE_COUNT);
	}

	/**
	 * Reads the TOTAL_QUEUE_WAIT_TIME_AVERAGE key; although it holds an average, it is stored as a
	 * count statistic like the others.
	 */
	public CountStatisticHolder getQueueWaitTimeAverage() {
		return getStatistic(TOTAL_QUEUE_WAIT_TIME_AVERAGE);
	}

	/**
	 * Builds one holder from the given name and description, with bundle message _279 as the
	 * middle argument for every statistic, then registers it through setStatistic. init does not
	 * use the returned holder.
	 */
	private CountStatisticHolder createCountStatistic(String statName,
			String statDescription) {
		CountStatisticHolder stat = new CountStatisticHolder(statName, JeusMessageBundles.getMessage(JeusMessage_JMX._279),
				statDescription);
		setStatistic(stat);
		return stat;
	}
    
    /**
     * Accepts any int without checking it against the two version constants. Only snapshots made
     * after this call see the new value, because toValueObject copies the number into each
     * ThreadPoolStatsImpl it creates.
     */
    public void setStatisticVersion(int statisticVersion) {
        this.statisticVersion = statisticVersion;
    }
    
    public int getStatisticVersion() {
        return statisticVersion;
    }
    
    /**
     * Creates a new snapshot on every call from the current version and the map returned by
     * getStatisticImplMap.
     */
    @Override
    public ThreadPoolStatsImpl toValueObject() {
        return new ThreadPoolStatsImpl(statisticVersion, getStatisticImplMap());
    }
}
