package jeus.server.service.internal;

import java.util.List;

import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.DomainType;

/**
 * Edits the domain configuration: a user takes the lock (the first edit takes it when it is free),
 * edits a copy, saves it and activates it. Activation writes domain.xml and tells the observers.
 */
public interface ConfigurationManagerMBean {
    /** Takes the edit lock; with force even when another user holds it. */
    void lockExclusive(boolean force);

    boolean currentUserHasLock();

    /** The current user's copy of the domain being edited. */
    Object getEditingDomainType();

    /** A copy of the domain as stored in domain.xml. */
    Object getXmlDomainType();

    void saveDomainType(DomainType domainType);

    void saveDomainType(DomainType domainType, List<?> changes);

    /** Applies the saved domain and releases the lock; returns what each observer applied. */
    List<ConfigurationChange> activate() throws Exception;

    /** Discards the edit and releases the lock. */
    void cancel();
}
