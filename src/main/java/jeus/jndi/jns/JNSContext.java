/*
 * Keeps one name-to-object map for the whole JVM, so every InitialContext made after install
 * shares the same bindings. The class is both factory and context: getInitialContext returns the
 * instance itself. Names are flat strings, and the Name overloads use toString, so "a/b" is one
 * key, not a path. Lookup resolves stored References through NamingManager; listing, renaming,
 * subcontexts and environment changes throw OperationNotSupportedException.
 */
package jeus.jndi.jns;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

/**
 * The server's naming: one flat in-memory name space per JVM, the default initial context in the
 * server. A bound Reference is resolved through its object factory at each lookup.
 */
public class JNSContext implements Context, InitialContextFactory {
    /**
     * ConcurrentHashMap holds no null values, so a null from get always means the name is unbound.
     */
    private static final Map<String, Object> bindings = new ConcurrentHashMap<>();

    /** Makes this the initial context of new InitialContext() in this JVM. */
    public static void install() {
        // A JVM-wide system property, used by each later InitialContext whose own environment
        // names no factory.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, JNSContext.class.getName());
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        // The environment is ignored and not stored.
        return this;
    }

    @Override
    public Object lookup(String name) throws NamingException {
        Object value = bindings.get(name);
        if (value == null) {
            throw new NameNotFoundException(name);
        }
        try {
            // Resolution runs on every lookup, so a bound Reference calls its factory again each
            // time.
            return NamingManager.getObjectInstance(value, new CompositeName(name), this, null);
        } catch (NamingException e) {
            throw e;
        } catch (Exception e) {
            // Other failures, such as a factory's exception, are wrapped with the name and kept as
            // the root cause.
            NamingException failure = new NamingException(name + ": " + e.getMessage());
            failure.setRootCause(e);
            throw failure;
        }
    }

    @Override
    public void bind(String name, Object value) throws NamingException {
        // putIfAbsent checks and stores atomically, so when two threads bind one name only one
        // succeeds.
        if (bindings.putIfAbsent(name, value) != null) {
            throw new NameAlreadyBoundException(name);
        }
    }

    @Override
    public void rebind(String name, Object value) {
        // Replaces any existing binding without error.
        bindings.put(name, value);
    }

    @Override
    public void unbind(String name) {
        // Unbinding an unknown name does nothing.
        bindings.remove(name);
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        // A Name with components a and b becomes the single key a/b.
        return lookup(name.toString());
    }

    @Override
    public void bind(Name name, Object value) throws NamingException {
        bind(name.toString(), value);
    }

    @Override
    public void rebind(Name name, Object value) {
        rebind(name.toString(), value);
    }

    @Override
    public void unbind(Name name) {
        unbind(name.toString());
    }

    @Override
    public void close() {
    }

    @Override
    public Hashtable<?, ?> getEnvironment() {
        return new Hashtable<>();
    }

    @Override
    public String getNameInNamespace() {
        // Empty because the name space is flat, with no enclosing context.
        return "";
    }

    private static NamingException unsupported() {
        return new OperationNotSupportedException("not supported by the server's naming");
    }

    public void rename(Name oldName, Name newName) throws NamingException { throw unsupported(); }
    public void rename(String oldName, String newName) throws NamingException { throw unsupported(); }
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { throw unsupported(); }
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException { throw unsupported(); }
    public NamingEnumeration<javax.naming.Binding> listBindings(Name name) throws NamingException { throw unsupported(); }
    public NamingEnumeration<javax.naming.Binding> listBindings(String name) throws NamingException { throw unsupported(); }
    public void destroySubcontext(Name name) throws NamingException { throw unsupported(); }
    public void destroySubcontext(String name) throws NamingException { throw unsupported(); }
    public Context createSubcontext(Name name) throws NamingException { throw unsupported(); }
    public Context createSubcontext(String name) throws NamingException { throw unsupported(); }
    /**
     * Links get no special handling: this is a plain lookup.
     */
    public Object lookupLink(Name name) throws NamingException { return lookup(name); }
    public Object lookupLink(String name) throws NamingException { return lookup(name); }
    public NameParser getNameParser(Name name) throws NamingException { throw unsupported(); }
    public NameParser getNameParser(String name) throws NamingException { throw unsupported(); }
    public Name composeName(Name name, Name prefix) throws NamingException { throw unsupported(); }
    public String composeName(String name, String prefix) throws NamingException { throw unsupported(); }
    public Object addToEnvironment(String propName, Object propVal) throws NamingException { throw unsupported(); }
    public Object removeFromEnvironment(String propName) throws NamingException { throw unsupported(); }
}
