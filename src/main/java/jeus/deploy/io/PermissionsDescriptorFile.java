package jeus.deploy.io;

import jeus.xml.binding.j2ee.Permissions;

/** permissions.xml in the given directory of a module (META-INF or WEB-INF). */
public class PermissionsDescriptorFile extends DescriptorFile {
    public PermissionsDescriptorFile(String dir) {
        super(dir + "/permissions.xml", Permissions.class);
    }
}
