package jeus.transaction;

/** The transaction associated with the current thread, if any. */
public class ThreadContexts {
    static final ThreadLocal<TransactionImpl> current = new ThreadLocal<>();

    public static GTID getAssociatedTransactionID() {
        TransactionImpl tx = current.get();
        return tx == null ? null : tx.getGTID();
    }
}
