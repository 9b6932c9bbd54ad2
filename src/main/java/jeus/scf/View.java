/*
 * Keeps members keyed by name in a sorted concurrent map, so getMembers walks them in name order
 * and reads take no lock. A second put under the same name replaces the first.
 */
package jeus.scf;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/** A snapshot of the group's members, by name. */
public class View implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, MemberInfo> members = new ConcurrentSkipListMap<>();

    public Collection<MemberInfo> getMembers() {
        return members.values();
    }

    public MemberInfo get(String name) {
        return members.get(name);
    }

    void put(MemberInfo member) {
        members.put(member.getName(), member);
    }

    boolean remove(String name) {
        return members.remove(name) != null;
    }

    /**
     * The copy gets a new map holding the same MemberInfo objects, so later puts and removes on
     * the copy leave this view as it was.
     */
    View copy() {
        View copy = new View();
        copy.members.putAll(members);
        return copy;
    }
}
