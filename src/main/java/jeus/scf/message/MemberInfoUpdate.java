package jeus.scf.message;

/** A member's current info (its sender), sent to the leader. */
public class MemberInfoUpdate extends MessageContainer {
    private static final long serialVersionUID = 1L;
}
