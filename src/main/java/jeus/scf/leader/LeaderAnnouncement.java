package jeus.scf.leader;

import jeus.scf.View;
import jeus.scf.message.MessageContainer;

/** The leader's current view, sent to every member after each change. */
public class LeaderAnnouncement extends MessageContainer {
    private static final long serialVersionUID = 1L;

    private final View view;

    public LeaderAnnouncement(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
