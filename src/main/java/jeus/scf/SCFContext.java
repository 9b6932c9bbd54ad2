package jeus.scf;

import java.util.LinkedHashSet;
import java.util.Set;

/** A scope of the group: the whole group, or the members of one sub-group. */
public interface SCFContext {
    /** The alive members of this scope in the current view; never null. */
    Set<MemberInfo> getCurrentAliveMembers();

    default Set<String> getCurrentAliveMemberNames() {
        Set<String> names = new LinkedHashSet<>();
        for (MemberInfo member : getCurrentAliveMembers()) {
            names.add(member.getName());
        }
        return names;
    }
}
