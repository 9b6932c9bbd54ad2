package jeus.transaction.resources;

/** A local-transaction resource taking part in a transaction as if it were an XA resource. */
public abstract class LocalXAResourceWrapper {
}
