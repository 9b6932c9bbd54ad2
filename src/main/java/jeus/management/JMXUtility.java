package jeus.management;

import java.lang.management.ManagementFactory;

import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class JMXUtility {
    /** name with the characters an ObjectName value may not hold unquoted replaced by '_'. */
    public static String toMbeanName(String name) {
        return name.replaceAll("[:=,\"*?\\n]", "_");
    }

    /** An attribute of the MBean of a module, whose module id is its ObjectName. */
    public static Object getAttributeWithTargetModuleID(MBeanServer mbs, TargetModuleID id, String attribute) throws Exception {
        return mbs.getAttribute(new ObjectName(id.getModuleID()), attribute);
    }

    /** jeus:j2eeType=type,name=name,J2EEServer=server, with more keys appended ("key=value,..."). */
    public static ObjectName objectName(String type, String name, String server, String... keys) {
        try {
            return new ObjectName("jeus:j2eeType=" + type + ",name=" + toMbeanName(name) + ",J2EEServer=" + server
                    + (keys.length == 0 ? "" : "," + String.join(",", keys)));
        } catch (JMException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Registers mbean, seen through its management interface type, in the platform MBeanServer. */
    public static <T> void register(T mbean, Class<T> type, ObjectName name) {
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(new StandardMBean(mbean, type), name);
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void unregister(ObjectName name) {
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        } catch (JMException e) {
            throw new IllegalStateException(e);
        }
    }
}
