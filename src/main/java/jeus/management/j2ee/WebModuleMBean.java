package jeus.management.j2ee;

import java.util.Map;

import javax.management.j2ee.statistics.Stats;

import jeus.management.j2ee.servlet.ServletInfo;

/** The management interface of a deployed web module (context). */
public interface WebModuleMBean {
    /** The request counts by servlet name. */
    Map<String, ServletInfo> getServlets();

    /** A WebModuleStatsImpl. */
    Stats getstats();

    String getContextName();
}
