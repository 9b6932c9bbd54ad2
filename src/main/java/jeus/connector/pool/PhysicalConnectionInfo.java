package jeus.connector.pool;

/** A snapshot of one physical connection for monitoring. */
public class PhysicalConnectionInfo {
    private final String connectionId;
    private final boolean active;
    private final int useCount;
    private final long stateChangedTime;
    private long stateTime;

    public PhysicalConnectionInfo(PhysicalConnection connection) {
        connectionId = String.valueOf(connection.getConnectionId());
        active = connection.isActive();
        useCount = connection.getUseCount();
        stateChangedTime = connection.getStateChangedTime();
    }

    public String getConnectionId() {
        return connectionId;
    }

    public boolean isActive() {
        return active;
    }

    public int getUseCount() {
        return useCount;
    }

    public long getStateChangedTime() {
        return stateChangedTime;
    }

    /** Time in the current state, in milliseconds. */
    public long getStateTime() {
        return stateTime;
    }

    public void setStateTime(long stateTime) {
        this.stateTime = stateTime;
    }
}
