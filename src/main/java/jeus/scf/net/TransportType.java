package jeus.scf.net;

/**
 * MESH: TCP to every address the SocketIDProvider knows. TREE: TCP to the master, which relays.
 * HYBRID: members found by multicast, TCP for messages. DUMMY: a group of one.
 */
public enum TransportType {
    MESH, TREE, HYBRID, DUMMY
}
