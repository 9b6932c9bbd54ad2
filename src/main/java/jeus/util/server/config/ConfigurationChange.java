/*
 * Holds a change query with its state and nested sub-changes, forming a tree that is serialized
 * along with its children.
 */
package jeus.util.server.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The record of one activated change: activated at runtime, or pending until the server restarts. */
public class ConfigurationChange implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum State { ACTIVATED, PENDING }

    private final String query;
    /**
     * A change counts as pending until setState marks it activated.
     */
    private State state = State.PENDING;
    private final List<ConfigurationChange> children = new ArrayList<>();

    public ConfigurationChange(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public List<ConfigurationChange> getChildren() {
        // The list itself is returned, so sub-changes are added through it.
        return children;
    }

    @Override
    public String toString() {
        // Children print after the query and state, e.g. "a ACTIVATED [b PENDING]"; a change
        // without children prints just "a ACTIVATED".
        return query + " " + state + (children.isEmpty() ? "" : " " + children);
    }
}
