package jeus.transaction;

/** The transaction manager as the connection pool sees it. No code of this program begins a transaction. */
public class TMCommonService {
    public TransactionImpl getTransaction() {
        return ThreadContexts.current.get();
    }

    public static boolean isAssociatedWithNullTransaction() {
        return ThreadContexts.current.get() == null;
    }
}
