/*
 * Reads both check periods from the web-engine configuration on every call rather than copying
 * them, so a change to that configuration shows without a new descriptor.
 */
package jeus.servlet.engine.descriptor;

import jeus.xml.binding.jeusDD.WebContainerType;

/** The periods of the web engine's checks (ms). */
public class ContainerMonitorDescriptor {
    private final WebContainerType type;

    public ContainerMonitorDescriptor(WebContainerType type) {
        this.type = type;
    }

    public long getThreadPoolCheckPeriod() {
        return type.getCheckThreadPoolPeriod();
    }

    public long getClassReloadCheckPeriod() {
        return type.getCheckClassReloadPeriod();
    }
}
