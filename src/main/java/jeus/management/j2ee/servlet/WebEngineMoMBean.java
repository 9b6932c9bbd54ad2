package jeus.management.j2ee.servlet;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

/** The management interface of a server's web engine. */
public interface WebEngineMoMBean {
    ObjectName getObjectName();

    /** The web module registered under contextName; null if none. */
    ObjectName getContextByName(String contextName);

    /** A WebEngineStatsImpl. */
    Stats getstats();
}
