/*
 * Keeps one transaction's state: a GTID made with it, the XA resources and synchronizations in the
 * order they were added, and a single slot for a local resource that each set replaces.
 */
package jeus.transaction;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.Synchronization;
import javax.transaction.xa.XAResource;

import jeus.transaction.resources.LocalXAResourceWrapper;

/** A transaction's enlisted resources and synchronizations. */
public class TransactionImpl {
    private final GTID gtid = new GTID();
    private final List<XAResource> resources = new ArrayList<>();
    private final List<Synchronization> synchronizations = new ArrayList<>();
    private LocalXAResourceWrapper localXAResource;

    public GTID getGTID() {
        return gtid;
    }

    /**
     * Duplicates are kept, because enlistment does not check for a resource that is already
     * listed.
     */
    public void enlistResource(XAResource resource) {
        resources.add(resource);
    }

    /** The one local (emulated XA) resource of this transaction, or null. */
    public LocalXAResourceWrapper getLocalXAResource() {
        return localXAResource;
    }

    /**
     * A later call replaces the earlier resource, and null clears the slot.
     */
    public void setLocalXAResource(LocalXAResourceWrapper resource) {
        localXAResource = resource;
    }

    public void registerSynchronization(Synchronization synchronization) {
        synchronizations.add(synchronization);
    }
}
