package jeus.servlet.engine.descriptor;

import jeus.xml.binding.jeusDD.WebEngineType;

/** The periods of the web engine's checks (ms). */
public class ContainerMonitorDescriptor {
    private final WebEngineType type;

    public ContainerMonitorDescriptor(WebEngineType type) {
        this.type = type;
    }

    public long getThreadPoolCheckPeriod() {
        return type.getCheckThreadPoolPeriod();
    }
}
