/*
 * Management view of the JDBC resource service: name and remote-lookup flag.
 */
package jeus.server.service;

public interface JDBCResourceServiceMBean {
    String getServiceName();

    boolean isSupportRemoteLookup();
}
