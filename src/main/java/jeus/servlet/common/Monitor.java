package jeus.servlet.common;

import java.util.Collection;

import jeus.servlet.engine.Context;

/**
 * A periodic job of the web engine: WebContainerManager runs doJob at the container monitor's period
 * with the deployed contexts. The name and flag its subclasses pass are not used.
 */
public abstract class Monitor {
    protected Monitor(String name, boolean flag) {
    }

    protected abstract void doJob(Collection<Context> contextListSnapshot);
}
