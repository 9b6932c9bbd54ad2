package jeus.transaction;

/** The id of a global transaction; invalid once the transaction timed out or ended. */
public class GTID {
    private volatile boolean invalid;

    public boolean isInvalid() {
        return invalid;
    }
}
