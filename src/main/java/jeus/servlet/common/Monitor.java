package jeus.servlet.common;

import java.util.Collection;

import jeus.servlet.engine.Context;

/** A job that the web engine runs periodically with the contexts deployed at that moment. */
public abstract class Monitor {
    private final String name;

    /** flag: not used by this engine. */
    protected Monitor(String name, boolean flag) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected abstract void doJob(Collection<Context> contextListSnapshot);
}
