package jeus.scf.message;

/** The leader's answer to a stopping member. */
public class StopConfirmation extends MessageContainer {
    private static final long serialVersionUID = 1L;
}
