package jeus.servlet.deployment;

import java.io.File;
import java.io.IOException;
import java.security.PermissionCollection;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import jeus.deploy.JeusDeploymentException;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.InputJarArchive;
import jeus.deploy.deployer.AbstractDeployer;
import jeus.deploy.deployer.ModuleDeployer;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.io.DescriptorConstants;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.descriptor.ContextDescriptor;
import jeus.servlet.management.WebModuleMo;
import jeus.util.JeusRuntimeException;
import jeus.util.file.FileUtils;
import jeus.util.pool.WorkItem;
import jeus.xml.binding.j2ee.Persistence;

/** Deploys a standalone web module: distribution makes its Context and class loader, start opens it to requests, stop closes it. */
public class WebModuleDeployer extends ModuleDeployer {
    private static final String WEB_INF_CLASSES = "WEB-INF/classes";

    private Context context;
    private WorkItem gracefulUndeployerWorkItem;

    public WebModuleDeployer(J2EEDeployedObject j2EEDeployedObject) {
        super(j2EEDeployedObject);
    }

    /** A directory is used in place; a WAR file is extracted into the workspace when distributed. */
    @Override
    protected void createDeploymentRootAndWorkspace() {
        workspaceArchive = new FileArchive(new File(makeWorkSpacePath()));
        deploymentRootArchive = isDirectoryModeApplication ? new FileArchive(new File(applicationPath)) : workspaceArchive;
    }

    /** Extracts a WAR, reads the module's permissions.xml and persistence.xml and makes its context. */
    @Override
    public void distribute1() throws JeusDeploymentException {
        checkDeploymentImageResuable();
        try {
            if (!isDirectoryModeApplication) {
                try (ZipFile war = new ZipFile(applicationPath)) {
                    FileUtils.extract(war, "", workspaceArchive.getFile());
                }
            }
            PermissionCollection permissions = addJavaPermissionsToPermissionCollection(null);
            if (deploymentRootArchive.contains(WEB_INF_CLASSES)) {
                Persistence persistence = getPersistenceDescriptor(deploymentRootArchive.getEmbeddedArchive(WEB_INF_CLASSES));
                if (persistence != null) {
                    addPersistenceUnits(WEB_INF_CLASSES, persistence);
                }
            }
            context = new Context(this, new ContextDescriptor(applicationDeploymentDescription.getApplication()), permissions);
        } catch (Exception e) {
            throw new JeusDeploymentException(applicationID + ": " + e, e);
        }
        updateAppInfoFile();
        isDeployed = true;
    }

    @Override
    protected void preDistribute2() throws Exception {
        context.createClassLoader();
    }

    @Override
    protected void postDistribute2() throws Exception {
        loadPersistenceUnits();
    }

    @Override
    protected void doStart() {
        try {
            context.start();
        } catch (Exception e) {
            throw new JeusRuntimeException(e);
        }
        WebContainerManager.getInstance().addContext(getRequestInfo(), context);
        WebModuleMo.register(getRequestInfo());
    }

    @Override
    protected void preStop() {
        WebContainerManager.getInstance().removeContext(getRequestInfo());
        WebModuleMo.unregister(getRequestInfo());
    }

    @Override
    protected void postStop() {
        context.stop();
    }

    /** Requests are answered from files, so none is waited for. */
    @Override
    protected void undeployInternal(long gracefulTimeMillis) {
        if (context != null) {
            WebContainerManager.getInstance().removeContext(getRequestInfo());
            WebModuleMo.unregister(getRequestInfo());
            context.stop();
        }
    }

    @Override
    public JeusModuleType getModuleType() {
        return JeusModuleType.WAR;
    }

    @Override
    public ClassLoader getClassLoader() {
        return context == null ? null : context.getClassLoader();
    }

    /** The key of the context in the web engine's table: its path, "/" for the root context. */
    @Override
    public String getRequestInfo() {
        return context.getContextPath().isEmpty() ? "/" : context.getContextPath();
    }

    /** Modules are deployed without deployment plans. */
    @Override
    protected void createDeploymentPlanApplier(AbstractDeployer deployer) {
    }

    @Override
    public void setGracefulUndeployerWorkItem(WorkItem workItem) {
        gracefulUndeployerWorkItem = workItem;
    }

    /** No shared libraries are configured in this server. */
    @Override
    public void processSharedLibraries(List<AbstractArchive> classPathArchiveList, PermissionCollection permissionCollection) {
    }

    /** Only a module of an EAR has bundled libraries (the EAR's library directory). */
    public void processBundledLibraries(List<AbstractArchive> classPathArchiveList, PermissionCollection permissionCollection) {
    }

    /** The Class-Path of the module's manifest; null when it names none. */
    public String getManifestClassPaths() throws IOException {
        Manifest manifest = deploymentRootArchive.getManifest();
        return manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
    }

    /** Copies the jar's META-INF/resources into the generation directory, whose files the context then serves. */
    public void extractMetainfResourcesToGeneratedDirectory(InputJarArchive jar, List<AbstractArchive> metainfResources) throws IOException {
        File dir = new File(getGenerationDirectory(), "metainf-resources" + File.separator + new File(jar.getArchiveUri()).getName());
        FileUtils.extract(jar.getJarFile(), DescriptorConstants.META_INF_RESOURCES + "/", dir);
        metainfResources.add(new FileArchive(dir));
    }

    /** The classes generated for the module's EJBs, last on its class path. */
    public AbstractArchive getEJBGeneratedClassesDirArchive() {
        return new FileArchive(new File(getGenerationDirectory(), "ejb-generated"));
    }

    public String getUniqueModuleName() {
        return getInternalUniqueName();
    }
}
