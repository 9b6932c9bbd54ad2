package jeus.management.j2ee.servlet;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

/** The management interface of a web thread pool. */
public interface ThreadPoolMoMBean {
    /** A ThreadPoolStatsImpl. */
    Stats getstats();

    ObjectName getObjectName();
}
