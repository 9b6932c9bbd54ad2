/*
 * A member is RUNNING until set STOPPED; SCFBase leaves STOPPED members out of its alive sets.
 */
package jeus.scf;

public enum MemberState {
    RUNNING, STOPPED
}
