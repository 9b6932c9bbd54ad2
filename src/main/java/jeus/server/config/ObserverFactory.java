/*
 * Adapts a ModifyHandler to the Observer interface. On update it builds the change map the handler
 * expects: the whole element under "_this_", then an entry for each listed child whose serialized
 * content differs. The LinkedHashMap keeps "_this_" first and the children in getQueries order,
 * and unchanged children are left out.
 */
package jeus.server.config;

import java.util.LinkedHashMap;
import java.util.Map;

import jeus.server.config.observer.Delete;
import jeus.server.config.observer.Modify;

public class ObserverFactory {

    public static Observer getObserver(ModifyHandler handler) {
        return new Observer() {
            @Override
            public String getQuery() {
                return handler.getQuery();
            }

            @Override
            public void update(Observable observable, Object oldValue, Object newValue) {
                Map<String, Modify> changes = new LinkedHashMap<>();
                changes.put("_this_", modify(oldValue, newValue));
                if (handler.getQueries() != null) {
                    for (String child : handler.getQueries()) {
                        // Children are read relative to the element; when the element is null,
                        // because it was created or deleted, Utils.read returns null for every
                        // child.
                        Object oldChild = Utils.read(oldValue, child);
                        Object newChild = Utils.read(newValue, child);
                        if (!Utils.sameContent(oldChild, newChild)) {
                            changes.put(child, modify(oldChild, newChild));
                        }
                    }
                }
                handler.applyChanges(observable, changes);
            }
        };
    }

    private static Modify modify(Object oldValue, Object newValue) {
        // A null new value means deletion, so a Delete is built; handlers test for it with
        // instanceof.
        return newValue == null ? new Delete(oldValue) : new Modify(oldValue, newValue);
    }
}
