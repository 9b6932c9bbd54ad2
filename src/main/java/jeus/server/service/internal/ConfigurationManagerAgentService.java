/*
 * Keeps a single-user edit session over the domain configuration and applies it on activation. A
 * user takes the lock, explicitly or through getEditingDomainType, saveDomainType or activate,
 * then edits a copied domain and saves it. activate writes the saved domain to the config file and
 * swaps a copy of it into the runtime root. It then reads each observer's query in the old and new
 * domain and calls update only where the two differ. The lock holder and the editing and saved
 * domains are guarded by the instance monitor, while the observers form a static list, and
 * activate releases the lock however it ends.
 */
package jeus.server.service.internal;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.config.Observable;
import jeus.server.config.Observer;
import jeus.server.config.Utils;
import jeus.server.service.JeusLifeCycleService;
import jeus.util.JeusException;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Server;
import jeus.util.server.JeusEnvironment;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ObjectFactory;

/** The configuration manager service of a server, registered as jeus:j2eeType=ConfigurationManager. */
public class ConfigurationManagerAgentService implements ConfigurationManagerMBean, JeusLifeCycleService {
    /**
     * The copy-on-write list lets observers add or remove listeners while activate iterates over
     * it, because the loop runs over the snapshot taken when it starts.
     */
    private static final List<Observer> observers = new CopyOnWriteArrayList<>();
    /**
     * Set by startService once registration succeeds and cleared by stopService; null while the
     * service is not running.
     */
    private static volatile ConfigurationManagerAgentService instance;

    private boolean startOnBoot = true;
    private ObjectName objectName;
    private String lockOwner;
    /**
     * editing is the copy handed out for edits and saved is what activate applies; both are
     * cleared whenever the lock changes hands.
     */
    private DomainType editing;
    private DomainType saved;

    public static void addDomainListener(Observer observer) {
        observers.add(observer);
    }

    public static void removeDomainListener(Observer observer) {
        observers.remove(observer);
    }

    /** The running server's configuration manager. */
    public static ConfigurationManagerMBean getInstance() {
        return instance;
    }

    /** The user of the JMX connection that calls, or "anonymous" without one. */
    @SuppressWarnings("removal")
    private static String currentUser() {
        // Taken from the caller's access-control context; the first JMXPrincipal's name is used,
        // and with several principals the set's order decides.
        Subject subject = Subject.getSubject(AccessController.getContext());
        if (subject != null) {
            for (JMXPrincipal principal : subject.getPrincipals(JMXPrincipal.class)) {
                return principal.getName();
            }
        }
        return "anonymous";
    }

    @Override
    public synchronized void lockExclusive(boolean force) {
        String user = currentUser();
        // Another user holds the lock and force is off, so the call is refused with the holder's
        // name.
        if (lockOwner != null && !lockOwner.equals(user) && !force) {
            throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_Server._6, lockOwner));
        }
        // A new owner, including one who took the lock by force, starts with no edited or saved
        // domain; the same user locking again keeps both.
        if (!user.equals(lockOwner)) {
            editing = null;
            saved = null;
            lockOwner = user;
        }
    }

    @Override
    public synchronized boolean currentUserHasLock() {
        return currentUser().equals(lockOwner);
    }

    @Override
    public synchronized Object getEditingDomainType() {
        // Takes the lock implicitly and fails if another user holds it; the copy is made only on
        // first use, so repeated calls return the same object.
        lockExclusive(false);
        if (editing == null) {
            editing = (DomainType) getXmlDomainType();
        }
        return editing;
    }

    @Override
    public Object getXmlDomainType() {
        // Each call serializes a fresh copy of the runtime domain, so edits to it do not touch the
        // running configuration.
        return Utils.copy(JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getDomainType());
    }

    @Override
    public synchronized void saveDomainType(DomainType domainType) {
        lockExclusive(false);
        editing = domainType;
        // editing and saved both refer to the caller's object, so later changes the caller makes
        // to that object also change what activate applies.
        saved = domainType;
    }

    @Override
    public void saveDomainType(DomainType domainType, List<?> changes) {
        // The change list is not used.
        saveDomainType(domainType);
    }

    @Override
    public synchronized List<ConfigurationChange> activate() throws Exception {
        lockExclusive(false);
        List<ConfigurationChange> changes = new ArrayList<>();
        try {
            // With nothing saved, an empty list is returned, and the finally block still releases
            // the lock.
            if (saved == null) {
                return changes;
            }
            JEUSConfigurationRoot root = JEUSConfigurationRoot.getInstance();
            // The file is written before the runtime swap, so a write failure throws before
            // anything is applied.
            write(saved, root.getConfigFile());
            // The running domain is captured before replaceDomainType so that observers can
            // compare old with new.
            DomainType running = root.getRuntimeDomainDescriptor().getDomainType();
            // A copy is activated, so further changes to the saved object do not reach the runtime
            // domain.
            DomainType activated = Utils.copy(saved);
            root.replaceDomainType(activated);
            for (Observer observer : observers) {
                if (!observers.contains(observer)) {
                    continue; // removed by an observer told before it, e.g. with its deleted element
                }
                // When an observer's element is added, the old value is null and the new one is
                // the element; when it is removed, the reverse holds.
                Object oldValue = Utils.read(running, observer.getQuery());
                Object newValue = Utils.read(activated, observer.getQuery());
                // The change record is added only after update returns, so an exception from an
                // observer ends the loop while the file and runtime domain stay replaced.
                if (!Utils.sameContent(oldValue, newValue)) {
                    ConfigurationChange change = new ConfigurationChange(observer.getQuery());
                    observer.update(new Observable(activated, change), oldValue, newValue);
                    changes.add(change);
                }
            }
            return changes;
        } finally {
            release();
        }
    }

    private static void write(DomainType domainType, File file) throws Exception {
        Marshaller marshaller = JAXBContext.newInstance(DomainType.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        // The domain is marshalled to a sibling ".new" file and moved over the original;
        // ATOMIC_MOVE fails instead of copying where the file system cannot rename in one step.
        File temporary = new File(file.getPath() + ".new");
        marshaller.marshal(new ObjectFactory().createDomain(domainType), temporary);
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @Override
    public synchronized void cancel() {
        // Only the lock holder can cancel; a call from anyone else does nothing.
        if (currentUserHasLock()) {
            release();
        }
    }

    /**
     * Not synchronized itself, because both of its callers already hold the monitor.
     */
    private void release() {
        lockOwner = null;
        editing = null;
        saved = null;
    }

    @Override
    public String getServiceName() {
        return "ConfigurationManager";
    }

    @Override
    public void startService() throws JeusException {
        try {
            objectName = new ObjectName("jeus:j2eeType=ConfigurationManager,name=" + JeusEnvironment.getCurrentServerName());
            // StandardMBean exposes only the methods of ConfigurationManagerMBean, and instance is
            // set only after registration succeeds.
            ManagementFactory.getPlatformMBeanServer().registerMBean(
                    new StandardMBean(this, ConfigurationManagerMBean.class), objectName);
        } catch (JMException e) {
            throw new JeusException(e);
        }
        instance = this;
    }

    @Override
    public void stopService() throws JeusException {
        // Cleared first, so getInstance returns null even if unregistration then fails.
        instance = null;
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
        } catch (JMException e) {
            throw new JeusException(e);
        }
    }

    @Override
    public boolean isStartOnBoot() {
        return startOnBoot;
    }

    @Override
    public void setStartOnBoot(boolean startOnBoot) {
        this.startOnBoot = startOnBoot;
    }
}
