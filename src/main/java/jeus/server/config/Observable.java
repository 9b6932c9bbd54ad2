package jeus.server.config;

import jeus.util.server.config.ConfigurationChange;

/** One activation as an observer sees it: the new running domain and the change record to fill. */
public class Observable {
    private final Object rootObject;
    private final ConfigurationChange change;

    public Observable(Object rootObject, ConfigurationChange change) {
        this.rootObject = rootObject;
        this.change = change;
    }

    public Object getRootObject() {
        return rootObject;
    }

    public ConfigurationChange getChange() {
        return change;
    }
}
