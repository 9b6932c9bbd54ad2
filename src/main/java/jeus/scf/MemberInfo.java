/*
 * Describes one member of a cluster group: its name, base-port address, sub-groups, role, process
 * id and start time, plus a state that can change. Equality and hash use only the name, so a newer
 * record of the same member matches or replaces an older one in sets and maps.
 */
package jeus.scf;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jeus.net.SocketID;

/** What the group knows of a member. Equal by name. */
public class MemberInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final SocketID address;
    private final List<String> subGroups;
    private final MemberType type;
    private final String physicalInformation;
    private final long processID;
    private final long startedTime;
    /**
     * volatile so a state set on one thread is seen by readers on others; each new record starts
     * RUNNING.
     */
    private volatile MemberState state = MemberState.RUNNING;

    public MemberInfo(String name, SocketID address, String[] subGroups, MemberType type, String physicalInformation,
                      long processID, long startedTime) {
        this.name = name;
        this.address = address;
        // Copied into a CopyOnWriteArrayList so the list can change while other threads iterate
        // it; a null array throws NullPointerException.
        this.subGroups = new CopyOnWriteArrayList<>(Arrays.asList(subGroups));
        this.type = type;
        this.physicalInformation = physicalInformation;
        this.processID = processID;
        this.startedTime = startedTime;
    }

    public String getName() {
        return name;
    }

    /** The member's base port, where SCF is reached. */
    public SocketID getAddress() {
        return address;
    }

    public List<String> getSubGroups() {
        // The live list, not a copy: SCFBase adds and removes sub-groups through it.
        return subGroups;
    }

    public MemberType getType() {
        return type;
    }

    public String getPhysicalInformation() {
        return physicalInformation;
    }

    public long getProcessID() {
        return processID;
    }

    public long getStartedTime() {
        return startedTime;
    }

    public MemberState getState() {
        return state;
    }

    public void setState(MemberState state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MemberInfo && ((MemberInfo) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // Parts are joined without separators, e.g. "s1@host:9736/SCF[g1]RUNNING" when the address
        // is a NodeInfo.
        return name + "@" + address + subGroups + state;
    }
}
