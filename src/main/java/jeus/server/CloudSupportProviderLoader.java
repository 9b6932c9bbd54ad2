package jeus.server;

import java.util.Collections;
import java.util.Map;
import java.util.ServiceLoader;

import com.tmax.jeus.spi.cloud.CloudServiceProvider;

import jeus.util.HostInfo;

/** Finds the cloud platform's provider on the class path (ServiceLoader), else one for a server outside a cloud. */
public class CloudSupportProviderLoader {
    private static final CloudServiceProvider NON_CLOUD = new CloudServiceProvider() {
        @Override
        public Map<String, HostInfo> getWasServerInfos() {
            return Collections.emptyMap();
        }

        @Override
        public Map<String, String> getWasNodeInfos() {
            return null;
        }
    };

    public static CloudServiceProvider getProvider() {
        return ServiceLoader.load(CloudServiceProvider.class).findFirst().orElse(NON_CLOUD);
    }
}
