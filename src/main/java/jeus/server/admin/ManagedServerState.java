package jeus.server.admin;

/** The outcome of starting a managed server on its node. */
public enum ManagedServerState {
    RUNNING, STANDBY, FAILED
}
