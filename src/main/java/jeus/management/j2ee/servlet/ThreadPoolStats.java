package jeus.management.j2ee.servlet;

import javax.management.j2ee.statistics.Stats;

/** The statistics of a web thread pool. */
public interface ThreadPoolStats extends Stats {
}
