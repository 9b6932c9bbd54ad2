package jeus.server.config.observer;

/** A configuration value that was set and is removed. */
public class Delete extends Modify {
    private static final long serialVersionUID = 1L;

    public Delete(Object oldValue) {
        super(oldValue, null);
    }
}
