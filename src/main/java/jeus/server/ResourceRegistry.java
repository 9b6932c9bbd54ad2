package jeus.server;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** The resources (connection handles) that applications hold open in this server. */
public class ResourceRegistry {
    private static final Set<Object> resources = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    public static void addResource(Object resource) {
        resources.add(resource);
    }

    public static void removeResource(Object resource) {
        resources.remove(resource);
    }
}
