package jeus.management.j2ee.servlet;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;

import jeus.sessionmanager.distributed.DistributedSessionServerInfo;

/** The management interface of a session container of the web engine. */
public interface SessionContainerMoMBean {
    int STANDARD = 1;
    int DISTRIBUTED = 3;

    /** STANDARD or DISTRIBUTED. */
    int getContainerType();

    /** A SessionContainerStatsImpl (standard) or a SessionRouterStatsImpl (distributed). */
    Stats getstats();

    /** null for a standard container. */
    DistributedSessionServerInfo getDistributedServerInfo();

    int getValidSessionCount();

    int getValidBackupSessionCount();

    ObjectName getObjectName();
}
