package jeus.server.service;

import jeus.util.JeusException;

/** A service that the server starts at boot, in its order, and stops at shutdown in reverse. */
public interface JeusLifeCycleService {
    String getServiceName();

    void startService() throws JeusException;

    void stopService() throws JeusException;

    boolean isStartOnBoot();

    void setStartOnBoot(boolean startOnBoot);
}
