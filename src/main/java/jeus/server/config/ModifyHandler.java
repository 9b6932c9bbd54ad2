package jeus.server.config;

import java.util.Map;

import jeus.server.config.observer.Modify;

/** Applies the changes of one element; ObserverFactory turns it into an Observer. */
public interface ModifyHandler {
    String getQuery();

    /** The child properties whose changes are passed on, or null for the element alone. */
    String[] getQueries();

    /** @param changes by child property, and "_this_" for the element itself */
    void applyChanges(Observable observable, Map<String, Modify> changes);
}
