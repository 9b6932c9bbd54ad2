package jeus.scf.message;

import java.io.Serializable;

import jeus.scf.MemberInfo;

/** A message between members. Sent as it is, it tells that its sender is stopping. */
public class MessageContainer implements Serializable {
    private static final long serialVersionUID = 1L;

    private MemberInfo sender;
    /** The member it is for; null for every member. */
    private String target;

    public MemberInfo getSender() {
        return sender;
    }

    public void setSender(MemberInfo sender) {
        this.sender = sender;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
