package jeus.util.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkConstants {
    /** The IP address of this host (the loopback address when the host name does not resolve). */
    public static final String LOCAL_HOSTADDRESS = localHostAddress();

    private static String localHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
