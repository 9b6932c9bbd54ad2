package jeus.server.config.observer;

import java.io.Serializable;

/** A changed configuration value: its value in the running configuration and in the activated one. */
public class Modify implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object oldValue;
    private final Object newValue;

    public Modify(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + oldValue + " -> " + newValue + "]";
    }
}
