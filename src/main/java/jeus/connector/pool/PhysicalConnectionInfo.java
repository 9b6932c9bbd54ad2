/*
 * Copies a connection's state-change time when built, so later changes to the connection don't
 * alter the snapshot. The state time is set separately by whoever fills in the snapshot.
 */
package jeus.connector.pool;

/** A snapshot of one physical connection for monitoring. */
public class PhysicalConnectionInfo {
    private final long stateChangedTime;
    private long stateTime;

    public PhysicalConnectionInfo(PhysicalConnection connection) {
        stateChangedTime = connection.getStateChangedTime();
    }

    public long getStateChangedTime() {
        return stateChangedTime;
    }

    public void setStateTime(long stateTime) {
        this.stateTime = stateTime;
    }
}
