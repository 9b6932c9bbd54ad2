package jeus.management;

import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JMXUtility {
    /** name with the characters an ObjectName value may not hold unquoted replaced by '_'. */
    public static String toMbeanName(String name) {
        return name.replaceAll("[:=,\"*?\\n]", "_");
    }

    /** An attribute of the MBean of a module, whose module id is its ObjectName. */
    public static Object getAttributeWithTargetModuleID(MBeanServer mbs, TargetModuleID id, String attribute) throws Exception {
        return mbs.getAttribute(new ObjectName(id.getModuleID()), attribute);
    }
}
