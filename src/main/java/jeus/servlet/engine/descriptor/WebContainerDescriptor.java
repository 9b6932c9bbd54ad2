package jeus.servlet.engine.descriptor;

import jeus.xml.binding.jeusDD.WebEngineType;

/** A server's web-engine configuration. */
public class WebContainerDescriptor {
    private final WebEngineType type;
    private final ContainerMonitorDescriptor containerMonitorDescriptor;

    public WebContainerDescriptor(WebEngineType type) {
        this.type = type;
        containerMonitorDescriptor = new ContainerMonitorDescriptor(type);
    }

    public WebEngineType getWebEngineType() {
        return type;
    }

    public ContainerMonitorDescriptor getContainerMonitorDescriptor() {
        return containerMonitorDescriptor;
    }
}
