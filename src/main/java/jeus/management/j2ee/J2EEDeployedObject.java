package jeus.management.j2ee;

import java.lang.management.ManagementFactory;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Collection;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import jeus.deploy.deployer.AbstractDeployer;
import jeus.management.JMXUtility;

/** The MBean of a deployed web module, jeus:j2eeType=WebModule,name=<application id>. */
public class J2EEDeployedObject extends J2EEManagedObject implements J2EEDeployedObjectMBean {
    private final Permissions appPermissions = new Permissions();
    private AbstractDeployer deployer;

    public J2EEDeployedObject(String applicationId) throws MalformedObjectNameException {
        super(new ObjectName("jeus:j2eeType=WebModule,name=" + JMXUtility.toMbeanName(applicationId)));
    }

    public void setDeployer(AbstractDeployer deployer) {
        this.deployer = deployer;
    }

    @Override
    public boolean isUndeployed() {
        return deployer.isUndeployed();
    }

    /** Modules run in a server here, never in an embedding program. */
    public boolean isEmbedded() {
        return false;
    }

    /** A web module has no child modules. */
    public ObjectName[] getStateManageableChildren() {
        return new ObjectName[0];
    }

    /** The arguments of an operation without parameters. */
    public static Object[] getDummyParam() {
        return new Object[0];
    }

    public static String[] getDummySignature() {
        return new String[0];
    }

    public MBeanServer getMbs() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /** The permissions that the module's permissions.xml grants. */
    public void addAppPermissionsToPolicy(Collection<Permission> permissions) {
        permissions.forEach(appPermissions::add);
    }

    /** The module's permissions: the server grants none by default, so those of its permissions.xml. */
    public PermissionCollection getPermissionsWithDefaultPcAndAppPc() {
        Permissions permissions = new Permissions();
        Collections.list(appPermissions.elements()).forEach(permissions::add);
        return permissions;
    }
}
