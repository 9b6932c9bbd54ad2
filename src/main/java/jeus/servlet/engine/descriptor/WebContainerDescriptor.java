/*
 * Holds the web-engine configuration together with a ContainerMonitorDescriptor built once over
 * the same type, so both read one configuration object.
 */
package jeus.servlet.engine.descriptor;

import jeus.xml.binding.jeusDD.WebContainerType;

/** A server's web-engine configuration. */
public class WebContainerDescriptor {
    private final WebContainerType type;
    private final ContainerMonitorDescriptor containerMonitorDescriptor;

    public WebContainerDescriptor(WebContainerType type) {
        this.type = type;
        containerMonitorDescriptor = new ContainerMonitorDescriptor(type);
    }

    public WebContainerType getWebContainerType() {
        return type;
    }

    public ContainerMonitorDescriptor getContainerMonitorDescriptor() {
        return containerMonitorDescriptor;
    }
}
