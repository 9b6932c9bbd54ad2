package com.tmax.jeus.spi.cloud;

import java.util.Map;

import jeus.util.HostInfo;

/** What a cloud platform tells a server about the servers it runs. */
public interface CloudServiceProvider {
    /** Server name to host and port of every server the platform knows; empty outside a cloud. */
    Map<String, HostInfo> getWasServerInfos();

    /** Server name to the physical node it runs on; may be null. */
    Map<String, String> getWasNodeInfos();
}
