package jeus.scf.net.virtual.mesh;

import java.util.Set;

import jeus.net.SocketID;

/** The addresses of a mesh's members, kept current while the mesh runs. */
public interface SocketIDProvider {
    void add(SocketID socketID);

    void remove(SocketID socketID);

    Set<SocketID> getCurrentInfos();
}
