package jeus.server;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.model.Result;

/** The management interface of a running server, jeus:j2eeType=J2EEServer,name=<server>. */
public interface ServerMBean {
    String getServerName();

    String getDomainName();

    /** RUNNING, or STANDBY when started with -standby. */
    String getState();

    /** Runs a console command line in this server. */
    Result execute(String[] commandLine) throws CommandException;
}
