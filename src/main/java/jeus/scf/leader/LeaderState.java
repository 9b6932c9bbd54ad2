/*
 * Election progress: DISCOVERING until some leader is assigned, then ASSIGNED.
 */
package jeus.scf.leader;

public enum LeaderState {
    DISCOVERING, ASSIGNED
}
