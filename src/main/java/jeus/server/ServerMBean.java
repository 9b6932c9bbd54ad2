package jeus.server;

/** The management interface of a running server, jeus:j2eeType=J2EEServer,name=<server>. */
public interface ServerMBean {
    String getServerName();

    String getDomainName();

    /** RUNNING, or STANDBY when started with -standby. */
    String getState();
}
