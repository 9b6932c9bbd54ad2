package jeus.scf;

/** SPR is the admin server's role: it ranks first in leader elections. */
public enum MemberType {
    NORMAL, SPR
}
