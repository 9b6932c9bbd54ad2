/*
 * Runs the lifecycle of one deployed application or module and keeps the files, persistence units,
 * permissions and library links that go with it. initialize copies settings from an
 * ApplicationDeploymentDescription and must run first. After that, distribute, start, stop and
 * undistribute/shutdown move an atomic ApplicationState through INSTALLED, DISTRIBUTING,
 * DISTRIBUTED, STARTING, RUNNING, STOPPING and UNDISTRIBUTING, while subclasses supply the real
 * work through abstract hooks. Each of these calls pushes this deployer's DeploymentContext before
 * its work and pops it in a finally block. Directory helpers build the generated, workspace and
 * downloaded paths from applicationID and the graceful-redeployment packaged time, and they decide
 * whether an earlier deployed image can be reused.
 */
package jeus.deploy.deployer;

import static jeus.util.message.JeusMessage_Deploy.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import jeus.cdi.util.CDIArchiveInfo;
import jeus.container.ExecutionModule;
import jeus.container.namingenv.ApplicationNamingEnvManager;
import jeus.deploy.ApplicationAlreadyStartedException;
import jeus.deploy.ApplicationAlreadyStoppedException;
import jeus.deploy.DeployedApplicationInfo;
import jeus.deploy.JeusDeploymentException;
import jeus.deploy.TargetModuleIDImpl;
import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.DeployedApplicationInformation;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.description.LibraryVersionInfo;
import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.deploy.io.PermissionsDescriptorFile;
import jeus.deploy.io.PersistenceDescriptorFile;
import jeus.deploy.plan.DeploymentPlanApplier;
import jeus.deploy.util.ClassPathProcessor;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.JMXUtility;
import jeus.management.j2ee.DeploymentContext;
import jeus.management.j2ee.DeploymentException;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.management.j2ee.J2EEDeployedObjectMBean;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.management.j2ee.J2EEManagedObjectSupport;
import jeus.persistence.container.PersistenceUnit;
import jeus.persistence.container.PersistenceUnitNotFoundException;
import jeus.persistence.container.PersistenceUnits;
import jeus.security.base.Domain;
import jeus.security.base.Policy;
import jeus.server.Server;
import jeus.server.classloader.ApplicationRootClassLoader;
import jeus.service.archive.ArchiveArrayClassLoader;
import jeus.service.archive.ArchiveClassLoader;
import jeus.service.archive.ClassLoaderLeakPreventer;
import jeus.service.archive.LibraryClassLoader;
import jeus.util.JeusRuntimeException;
import jeus.util.LeftTime;
import jeus.util.file.FileNameUtils;
import jeus.util.file.FileUtils;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;
import jeus.util.message.JeusMessage_Deploy;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.WorkItem;
import jeus.util.properties.JeusAppProperties;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.j2ee.FullyQualifiedClassType;
import jeus.xml.binding.j2ee.Permissions;
import jeus.xml.binding.j2ee.Persistence;
import jeus.xml.binding.j2ee.ServiceRefType;
import jeus.xml.binding.jeusDD.ServiceClientType;

import org.jboss.weld.bootstrap.WeldBootstrap;

public abstract class AbstractDeployer implements ExecutionModule {
    /**
     * One shared logger for every deployer; each message constant is checked with isLoggable at
     * its paired _N_LEVEL before logging.
     */
    protected final static JeusLogger logger = JeusLogger.getLogger("jeus.deploy");

    /**
     * Management object given at construction. Its isEmbedded flag forces ISOLATED class loading
     * in initialize and makes checkDeploy skip undeployment. Its MBean is destroyed when
     * undeployment runs.
     */
    protected J2EEDeployedObject j2EEDeployedObject;

    /**
     * the information informed from a deployment unit
     */
    protected ApplicationDeploymentDescription applicationDeploymentDescription;

    /**
     * Used as the directory name under the generated, deployed and downloaded homes, and as the
     * argument of most log and error messages.
     */
    protected String applicationID;

    /**
     * the location of a deployment unit
     */
    protected String applicationPath;

    /**
     * the type of a deployment unit
     */
    protected JeusModuleType applicationType;

    /**
     * the name of a deployment unit
     */
    protected String applicationName;

    /**
     * how to load classes of an application
     */
    protected ClassLoading classLoading;

    /**
     * Copied from the description in initialize; checkDeploymentImageResuable forces it to true
     * when an earlier deployed image is reused.
     */
    protected boolean fastDeploy;

    /**
     * Copied from the description in initialize; in this class it is only stored and exposed.
     */
    protected boolean keepGenerated;

    //======================================================================
    // security domain name related field
    //======================================================================
    protected String securityDomainName;

    /**
     * the flag to identify directory deployment pattern.
     */
    protected boolean isDirectoryModeApplication;

    //======================================================================
    // archive related fields
    //======================================================================
    /**
     * the root archive : corresponding to the deployment unit
     */
    protected FileArchive deploymentRootArchive;

    /**
     * the root archive : referenced by the application class loader
     */
    protected FileArchive workspaceArchive;

    /**
     * An directory used to save the extracted files and generated files of the application
     */
    private File generationDirectory;
    /**
     * Built lazily from generationDirectory by getGenerationDirectoryArchive, or replaced through
     * setModuleGenerationDirectoryArchive. It stays null if archive creation fails with an
     * IOException, and creation is tried again on the next call.
     */
    private FileArchive generationDirectoryArchive;

    /**
     * a target module id
     */
    protected TargetModuleIDImpl targetModuleID;

    /**
     * the deployment context
     */
    protected DeploymentContext deploymentContext = new DeploymentContext(this);

    //======================================================================
    // class loader related fields
    //======================================================================
    protected ClassLoader applicationClassLoader;

    /**
     * Starts non-null, unlike jeusDDString, which stays null until setJeusDeploymentPlan is
     * called.
     */
    private String j2EEDDString = "";

    /**
     * the string value of jeus deployment plan
     */
    private String jeusDDString;

    /**
     * Lifecycle state, starting at INSTALLED. Transitions use compareAndSet, so a step moves the
     * state only when the current value equals the expected one; otherwise the state is left as it
     * was.
     */
    protected final AtomicReference<ApplicationState> state = new AtomicReference<ApplicationState>(ApplicationState.INSTALLED);

    /**
     * a flag to mark that this application is undeployed.
     */
    private boolean isUndeployed;

    /**
     * a flag to mark that this application is deployed.
     */
    protected boolean isDeployed;

    /**
     * a flag to indicate that this application is initiated at server boot.
     */
    protected boolean isBoot;

    /**
     * the flag to identify current deployment whether uses generated dir or not
     */
    private boolean useDeployedImage;

    /**
     * the last modified time of the application file
     */
    private long lastModifiedTime;

    /**
     * the list of targets in a cluster
     */
    private List<String> serverTargetsInCluster = new ArrayList<String>();

    /**
     * application permission policy
     */
    protected Policy appPolicy;

    /**
     * the naming environment manager for application classloader
     */
    protected ApplicationNamingEnvManager appNamingEnvManager;

    //======================================================================
    // persistence unit related fields
    //======================================================================

    /**
     * the list of persistence units
     */
    protected Map<String, PersistenceUnits> persistenceUnits = new HashMap<String, PersistenceUnits>();

    /**
     * A non-null value is what isCDIApplication reports as a CDI application.
     */
    public CDIArchiveInfo cdiArchiveInfo;

    /**
     * This class never assigns it; getWeldBootstrap returns whatever value it currently holds.
     */
    protected WeldBootstrap weldBootstrap;

    /**
     * Package-private name set by makeInternalUniqueName. For example, name "shop" with graceful
     * redeployment and packaged time "123" gives "_shop_123", and without graceful redeployment it
     * gives "_shop".
     */
    String internalUniqueName;

    /**
     * Set in initialize before makeInternalUniqueName runs. combineApplicationNameAndIndex,
     * makeWorkSpacePath, clearDeploymentRootAndWorkSpace and getApplicationTime dereference it
     * with no null check, so it must be non-null before they are called; only getApplicationIndex
     * accepts null.
     */
    protected GracefulRedeploymentInformation gracefulRedeploymentInformation;

    /**
     * The MBean representing this application.
     */
    protected J2EEManagedObjectSupport representativeMBean;

    /**
     * Not assigned in this class; createDeploymentPlanApplier is called at the end of initialize,
     * and getDeploymentPlanApplier returns the current value.
     */
    protected DeploymentPlanApplier deploymentPlanApplier;

    /**
     * Thread pool using for deployment.
     */
    protected static final ManagedThreadPool deployPool = ManagedThreadPoolFactory.createManagedThreadPool("Deploy-Pool");

     /**
     * Constructor for {@code AbstractDeployer}.
     *
     * @param j2EEDeployedObject the j2ee deployed object responsible for this deployer
     */
    public AbstractDeployer(J2EEDeployedObject j2EEDeployedObject) {
        // The deploymentContext field initializer has already run with this deployer by the time
        // this body executes.
        this.j2EEDeployedObject = j2EEDeployedObject;
    }

    /**
     * Initializes this deployer with the supplied deployment description.
     *
     * @param applicationDeploymentDescription the deployment description
     * @param redeployInformation              the graceful re-deployment information
     * @throws JeusDeploymentException if an error occurs during the initialization
     */
    public void initialize(ApplicationDeploymentDescription applicationDeploymentDescription,
                           GracefulRedeploymentInformation redeployInformation) throws JeusDeploymentException {
        this.applicationDeploymentDescription = applicationDeploymentDescription;

        applicationID = applicationDeploymentDescription.getApplicationId();
        applicationPath = applicationDeploymentDescription.getApplicationPath();
        applicationType = applicationDeploymentDescription.getApplicationType();
        applicationName = applicationDeploymentDescription.getApplicationName();
        fastDeploy = applicationDeploymentDescription.isFastDeploy();
        keepGenerated = applicationDeploymentDescription.isKeepGenerated();
        securityDomainName = applicationDeploymentDescription.getSecurityDomainName();

        // A description without a security domain falls back to the default application domain
        // name.
        if (securityDomainName == null) {
            securityDomainName = Domain.DEFAULT_APPLICATION_DOMAIN_NAME;
        }

        isDirectoryModeApplication = applicationDeploymentDescription.isDirectoryMode();

        gracefulRedeploymentInformation = redeployInformation;
        // Embedded deployed objects always get ISOLATED class loading, whatever the description
        // says.
        if (j2EEDeployedObject.isEmbedded()) {
            classLoading = ClassLoading.ISOLATED;
        } else {
            classLoading = applicationDeploymentDescription.getClassLoading();
        }

        // Order matters. makeInternalUniqueName reads applicationName and
        // gracefulRedeploymentInformation, which are assigned above. The workspace path helpers
        // read applicationID and the redeploy information, so these calls must come after all the
        // field copies.
        makeInternalUniqueName();
        createDeploymentRootAndWorkspace();
        createDeploymentPlanApplier(this);
    }

    /**
     * Distributes the associated deployment unit.
     *
     * @throws Exception if fails to distribute the deployment unit
     */
    public void distribute() throws Exception {
        // Pushed before any state change and popped in the outer finally, so the context is always
        // popped even when distribution fails.
        pushDeploymentContext();

        try {
            try {
                // If the state is not INSTALLED, this and the later DISTRIBUTING to DISTRIBUTED
                // step both fail silently: the work still runs but the state is not changed.
                state.compareAndSet(ApplicationState.INSTALLED, ApplicationState.DISTRIBUTING);
                // Missing dependent libraries are rejected before distribute1 does any work.
                checkExistenceOfDependentLibrary();
                distribute1();
                distribute2();

                state.compareAndSet(ApplicationState.DISTRIBUTING, ApplicationState.DISTRIBUTED);
            }
            catch (Exception e) {
                // On failure the error is logged and undistribute is tried with a 5-second
                // graceful time. Its own exception is only logged, so the original exception is
                // the one rethrown. If isDeployed is false at that point, checkDeploy destroys the
                // MBeans and marks the deployer undeployed instead of running doUndistribute.
                if (logger.isLoggable(_199_LEVEL)) {
                    logger.log(_199_LEVEL, _199, applicationID, e);
                }

                try {
                    undistribute(5);
                }
                catch (Exception ignored) {
                    if (logger.isLoggable(_30_LEVEL))
                        logger.log(_30_LEVEL, _30, applicationID, ignored);
                }
                // Goes back to INSTALLED only if the state is still DISTRIBUTING.
                state.compareAndSet(ApplicationState.DISTRIBUTING, ApplicationState.INSTALLED);
                throw e;
            }
        }
        finally {
            // A NullPointerException from the abstract getClassLoader is swallowed, so
            // thread-local cleanup is skipped and popDeploymentContext still runs.
            ClassLoader classLoader = null;
            try {
                classLoader = getClassLoader();
            } catch (NullPointerException ignored){
                //ignored
            }

            if (classLoader != null) {
                // An ArchiveClassLoader is marked not closed while the deployment thread-locals
                // are cleaned against it. Its previous closed flag is restored in the inner
                // finally, even if the cleanup throws.
                boolean closed = false;
                if (classLoader instanceof ArchiveClassLoader) {
                    closed = ((ArchiveClassLoader) classLoader).isClosed();
                    ((ArchiveClassLoader) classLoader).setClosed(false);
                }
                try {
                    ClassLoaderLeakPreventer.cleanupDeploymentThreadLocal(classLoader);
                }
                finally {
                    if (classLoader instanceof ArchiveClassLoader) {
                        ((ArchiveClassLoader) classLoader).setClosed(closed);
                    }
                }
            }

            popDeploymentContext();
        }
    }

    public abstract void distribute1() throws JeusDeploymentException;

    /**
     * Runs the two hooks back to back; distribute2Recursive is the variant that starts child
     * objects between them.
     */
    public void distribute2() throws Exception {
        preDistribute2();
        postDistribute2();
    }

    public void distribute2Recursive() throws Exception {
        // Between preDistribute2 and postDistribute2, reads the integer "state" attribute of each
        // state-manageable child MBean. Only children whose value is 3 or 4 get startRecursive
        // invoked, with the deployed object's dummy parameters and signature.
        MBeanServerConnection mejbUtility = J2EEManagedObject.getMBeanServerConnection();
        preDistribute2();
        ObjectName[] objectNames = j2EEDeployedObject.getStateManageableChildren();
        for (ObjectName j2eeSrvMoMBean : objectNames) {
            int serverState = (int) mejbUtility.getAttribute(j2eeSrvMoMBean, "state");
            if (serverState == 3 || serverState == 4) {
                mejbUtility.invoke(j2eeSrvMoMBean, "startRecursive",
                        J2EEDeployedObject.getDummyParam(), J2EEDeployedObject.getDummySignature());
            }
        }

        postDistribute2();
    }

    protected abstract void preDistribute2() throws Exception;

    protected abstract void postDistribute2() throws Exception;

    /**
     * Starts the application associated with this deployer.
     *
     * @throws Exception if fails to start the application
     */
    public final void start() throws Exception {
        // The state is read once. RUNNING raises ApplicationAlreadyStartedException, and any other
        // state except DISTRIBUTED raises JeusDeploymentException naming that state.
        ApplicationState state = this.state.get();
        if (state == ApplicationState.RUNNING) {
            throw new ApplicationAlreadyStartedException(JeusMessageBundles.getMessage(JeusMessage_Deploy._97,
                    new Object[] { applicationID, state }));
        } else if (state != ApplicationState.DISTRIBUTED) {
            throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._161, state));
        }

        // The compareAndSet catches another thread changing the state after the read above; losing
        // that race throws the _162 error. The context is pushed only after the transition
        // succeeds.
        if (this.state.compareAndSet(ApplicationState.DISTRIBUTED, ApplicationState.STARTING)) {
            pushDeploymentContext();
            try {
                preStart();
                doStart();
                // RUNNING is set before postStart runs. An exception from postStart therefore
                // leaves the state RUNNING, because the rollback in the catch only applies while
                // the state is still STARTING.
                this.state.compareAndSet(ApplicationState.STARTING, ApplicationState.RUNNING);
                postStart();
            } catch (Exception e) {
                this.state.compareAndSet(ApplicationState.STARTING, ApplicationState.DISTRIBUTED);
                throw e;
            } finally {
                // Unlike distribute, this cleanup neither guards against a null loader nor toggles
                // the closed flag of an ArchiveClassLoader.
                ClassLoaderLeakPreventer.cleanupDeploymentThreadLocal(getClassLoader());
                popDeploymentContext();
            }
        } else {
            throw new JeusDeploymentException(ErrorMsgManager
                    .getLocalizedString(JeusMessage_Deploy._162, getApplicationID()));
        }
    }

    /**
     * Default no-op hook run before doStart, still in STARTING state.
     */
    protected void preStart() {
        // it do nothing as default.
    }

    /**
     * Default no-op hook run after the state has become RUNNING.
     */
    protected void postStart() {
        // it do nothing as default.
    }

    protected abstract void doStart();

    /**
     * Stops the application associated with this deployer.
     *
     * @throws Exception if fails to stop the application
     */
    public final void stop() throws Exception {
        // DISTRIBUTED raises ApplicationAlreadyStoppedException. Only RUNNING and RETIRING may be
        // stopped; any other state raises JeusDeploymentException naming it.
        ApplicationState state = this.state.get();
        if (state == ApplicationState.DISTRIBUTED) {
            throw new ApplicationAlreadyStoppedException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._163));
        }
        if (state == ApplicationState.RUNNING || state == ApplicationState.RETIRING) {
            // Both transitions are tried; whichever matches moves to STOPPING. If neither matches
            // because the state changed after the read, the _164 error is thrown.
            if (this.state.compareAndSet(ApplicationState.RUNNING, ApplicationState.STOPPING)
                    || this.state.compareAndSet(ApplicationState.RETIRING, ApplicationState.STOPPING)) {
                pushDeploymentContext();
                try {
                    preStop();
                    postStop();
                    // On success the application goes back to DISTRIBUTED. On failure the catch
                    // restores the state read at entry, either RUNNING or RETIRING.
                    this.state.compareAndSet(ApplicationState.STOPPING, ApplicationState.DISTRIBUTED);
                } catch (Exception e) {
                    this.state.compareAndSet(ApplicationState.STOPPING, state);
                    throw e;
                } finally {
                    popDeploymentContext();
                }
            } else {
                throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._164,
                        getApplicationID()));
            }
        } else {
            throw new JeusDeploymentException(ErrorMsgManager.getLocalizedString(JeusMessage_Deploy._161, state));
        }
    }

    protected abstract void preStop() throws Exception;

    protected abstract void postStop() throws Exception;

    /**
     * Undistributes this deployer
     *
     * @throws Exception if fails to undistribute the deployment unit
     */
    public final void undistribute() throws Exception {
        // Uses the configured default graceful undeployment timeout, in seconds.
        undistribute(JeusAppProperties.DEFAULT_GRACEFUL_UNDEPLOYMENT_TIMEOUT);
    }

    /**
     * checkDeploy(false) returns true when there is nothing to undeploy, and it throws for system
     * applications because forced is false.
     */
    public final void undistribute(int gracefulTimeSec) throws Exception {
        // check whether the associated deployment unit is deployed or not
        if (checkDeploy(false)) {
            return;
        }

        doUndistribute(true, gracefulTimeSec);
    }

    /**
     * It initializes all objects to shutdown this application
     */
    public final void shutdown() throws Exception {
        // Unlike undistribute, forced is true so system applications can be shut down. userRequest
        // is false, so doUndistribute skips its directory and download cleanup.
        if (checkDeploy(true)) {
            return;
        }

        doUndistribute(false, JeusAppProperties.DEFAULT_GRACEFUL_UNDEPLOYMENT_TIMEOUT);
    }

    public final void shutdown(int shutdownTimeout) throws Exception {
        if (checkDeploy(true)) {
            return;
        }

        doUndistribute(false, shutdownTimeout);
    }

    public void doUndistribute(boolean userRequest, int gracefulTimeSec) throws Exception {
        // Stored in the context; in this method it also controls whether deployed files are
        // cleaned up at the end.
        deploymentContext.setUndeploymentByUserRequest(userRequest);

        boolean isEjbEmbedContainerMode = false;
        // With no "EmbeddableEJBContainerMode" entry the flag is false. When it is true, the
        // undeploy notifications, MBean destruction and file cleanup are all skipped.
        Object data = deploymentContext.getContextData("EmbeddableEJBContainerMode");
        if(data != null) {
            isEjbEmbedContainerMode = (Boolean) data;
        }

        pushDeploymentContext();

        try {
            // Only a DISTRIBUTED application becomes UNDISTRIBUTING. From another state, for
            // example RUNNING, both this step and the later step to INSTALLED fail, and the state
            // is left unchanged.
            state.compareAndSet(ApplicationState.DISTRIBUTED, ApplicationState.UNDISTRIBUTING);
            // Throws JeusRuntimeException while a parent EAR is still deployed, before any
            // notification is sent; the catch below then restores the state. Otherwise it sets
            // isUndeployed.
            prepareUndeploy();

            try {
                if (!isEjbEmbedContainerMode) {
                    // The preundeploy notification is sent through the Server MBean, while
                    // postundeploy below is sent by the deployed object itself.
                    Server.getMBeanInstance().sendNotification("jeus.deploy.preundeploy",
                            "preundeploy", j2EEDeployedObject.getObjectName());
                }

                // Persistence units are closed before the subclass undeploys its components.
                unloadPersistenceUnits();

                // Seconds become milliseconds, so 30 becomes 30000. Any negative input becomes
                // 1000 ms.
                long gracefulTimeMillis = gracefulTimeSec * 1000;
                if (gracefulTimeSec < 0) {
                    gracefulTimeMillis = 1000; // 1 sec
                }
                // For EARs and for modules with no parent EAR, a zero timeout becomes an infinite
                // one through LeftTime. Modules inside an EAR keep a zero timeout.
                if (this instanceof EARDeployer
                        || (this instanceof ModuleDeployer && ((ModuleDeployer) this).getEARDeployer() == null)) {
                    gracefulTimeMillis = LeftTime.getInfiniteLeftTimeIfLeftTimeIsZero(gracefulTimeMillis).leftTime();
                }
                undeployInternal(gracefulTimeMillis);

                // Library links are removed, and the state becomes INSTALLED, only after
                // undeployInternal returns normally.
                removeLibraryDependencies();
                state.compareAndSet(ApplicationState.UNDISTRIBUTING, ApplicationState.INSTALLED);
            } finally {
                // Runs even when undeployInternal throws. The representative MBean is destroyed
                // only for a normal undeployment.
                if (!isEjbEmbedContainerMode) {
                    j2EEDeployedObject
                            .sendNotification("jeus.deploy.postundeploy", "postundeploy",
                                    j2EEDeployedObject.getObjectName());
                    j2EEDeployedObject.destroyMBean();
                    if(representativeMBean != null && deploymentContext.isNormalUndeployment()){
                        representativeMBean.destroyMBean();
                    }
                }
            }

            // Reached only if the inner try completed. Cleanup also needs the cleanup property
            // enabled, no embedded EJB container mode, and a user request.
            if (JeusAppProperties.CLEANUP_DEPLOYED_IMAGE && !isEjbEmbedContainerMode && userRequest) {
                clearGenerationAndApplicationRootDirectory();

                // The per-application directory under the generated home is deleted only when it
                // lists as empty. A null listing, when the path is not a directory, skips the
                // deletion.
                File applicationIDDirectoryInGeneratedHome = new File(Server.getInstance().getGeneratedDirHome().getArchiveUri(), applicationID);
                File[] files = applicationIDDirectoryInGeneratedHome.listFiles();
                if (files != null && files.length == 0) {
                    applicationIDDirectoryInGeneratedHome.delete();
                }

                File applicationIDDirectoryInDeploymentHome = new File(JeusEnvironment.currentServerContext().getDeployedDirPath(), applicationID);
                files = applicationIDDirectoryInDeploymentHome.listFiles();
                if (files != null && files.length == 0) {
                    applicationIDDirectoryInDeploymentHome.delete();
                }

                // While redeploying, the downloaded file and its directories are kept for the new
                // deployment.
                if (!getDeploymentContext().isUndeployingWhileRedeploying()) {
                    clearDownloadFile();
                    File applicationIDDirectoryInDownloadedAppHome = new File(JeusEnvironment.currentDomain().getDownloadedAppDirName(), applicationID);
                    if (applicationIDDirectoryInDownloadedAppHome.exists()) {
                        files = applicationIDDirectoryInDownloadedAppHome.listFiles();
                        // A downloaded directory is removed when it is empty or holds a single
                        // entry whose name ends in ".lck".
                        if (files != null && (files.length == 0
                                || (files.length == 1 && files[0].getName().endsWith(".lck")))) {
                            FileUtils.remove(applicationIDDirectoryInDownloadedAppHome);
                        }
                    }
                    File applicationIDDirectoryInDownloadedStagingHome = new File(JeusEnvironment.currentDomain().getDownloadedStagingDirName(), applicationID);
                    if (applicationIDDirectoryInDownloadedStagingHome.exists()) {
                        files = applicationIDDirectoryInDownloadedStagingHome.listFiles();
                        if (files != null && (files.length == 0
                                || (files.length == 1 && files[0].getName().endsWith(".lck")))) {
                            FileUtils.remove(applicationIDDirectoryInDownloadedStagingHome);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Restores DISTRIBUTED if undistribution was under way. isUndeployed, already set by
            // prepareUndeploy, stays true, so a later undistribute call fails in checkDeploy.
            state.compareAndSet(ApplicationState.UNDISTRIBUTING, ApplicationState.DISTRIBUTED);
            throw e;
        } finally {
            popDeploymentContext();
        }
    }

    protected abstract void undeployInternal(long gracefulTimeMillis) throws Exception;

    /**
     * Checks whether there is nothing left for this deployer to undeploy.
     *
     * @return {@code true} if the undeployment must be skipped
     * @throws DeploymentException if the application is a system application and {@code forced} is {@code false},
     *                             or if it is already undeployed
     */
    protected boolean checkDeploy(boolean forced) throws DeploymentException {
        /*
         * Embedded server, ignore to undeploy this application
         */
        if (j2EEDeployedObject.isEmbedded()) {
            // The embedded check comes first, so an embedded system application returns true here
            // instead of throwing.
            return true;
        }

        // A system application may only be removed through shutdown, which passes forced as true.
        if (isSystemApp() && !forced) {
            throw new DeploymentException(JeusMessageBundles.getMessage(_122, new Object[] { applicationID }));
        }

        /*
         * If this application id undeployed, then this abstract deployer has nothing to do.
         */
        if (isUndeployed) {
            // A second undeployment of the same deployer always fails here.
            throw new DeploymentException(JeusMessageBundles.getMessage(_122, new Object[] { applicationID }));
        }

        /*
         * If this application has not been deployed, only its MBeans are destroyed.
         */
        if (!isDeployed) {
            // Since doUndistribute will not run for a never-deployed application, its MBeans are
            // destroyed here; true is then returned so callers skip the rest.
            isUndeployed = true;

            j2EEDeployedObject.destroyMBean();
            if(representativeMBean != null && deploymentContext.isNormalUndeployment()){
                representativeMBean.destroyMBean();
            }
            return true;
        }

        return false;
    }

    private void prepareUndeploy() {
        // Check if this module is included in any ear
        if (isEarAppNotUndeployed()) {
            // The parent's name comes from the "name" key of its module ID parsed as an
            // ObjectName. If parsing fails, the name stays "unknown" and the exception is still
            // thrown.
            TargetModuleID parentModuleID = getTargetModuleID().getParentTargetModuleID();
            String name = "unknown";
            try {
                name = new ObjectName(parentModuleID.getModuleID()).getKeyProperty("name");
            }
            catch (MalformedObjectNameException e) {
                e.printStackTrace();
            }

            throw new JeusRuntimeException(ErrorMsgManager.getLocalizedString(_165, name));
        }

        // Set before undeployment actually runs; it is not cleared if that undeployment later
        // fails.
        isUndeployed = true;
    }

    /**
     * Unloads the persistence units
     */
    protected void unloadPersistenceUnits() {
        // Each descriptor's units are closed; the map itself is left intact.
        if (isPersistenceUnitDeclared()) {
            if (logger.isLoggable(_107_LEVEL)) {
                logger.log(_107_LEVEL, _107);
            }

            for (PersistenceUnits pu : getAllPersistenceUnits()) {
                pu.close();
            }
        }
    }

    /**
     * remove generation directory and deployment root and workspace
     */
    protected void clearGenerationAndApplicationRootDirectory() {
        // Modules inside an EAR skip this. EAR and other non-module deployers, and modules with no
        // parent EAR, remove both the generation directory and the deployment root or workspace.
        if (this instanceof ModuleDeployer) {
            ModuleDeployer module = (ModuleDeployer) this;
            if (module.getEARDeployer() == null) {
                clearGenerationDirectory();
                clearDeploymentRootAndWorkSpace();
            }
        } else {
            clearGenerationDirectory();
            clearDeploymentRootAndWorkSpace();
        }
    }

    /**
     * remove generation directory
     */
    public void clearGenerationDirectory() {
        File toBeDeleted = null;

        // getGenerationDirectory returns null when no Server instance exists, so this method needs
        // a running server.
        toBeDeleted = getGenerationDirectory();
        if (logger.isLoggable(_108_LEVEL))
            logger.log(_108_LEVEL, _108, toBeDeleted);

        if (toBeDeleted.exists()) {
            try {
                // FileUtils.remove returns the paths it could not delete; they are logged one per
                // line. An IOException is logged and not rethrown.
                List<Path> remainedFiles = FileUtils.remove(toBeDeleted);
                if (!remainedFiles.isEmpty() && logger.isLoggable(_48_LEVEL)) {
                    StringBuilder builder = new StringBuilder();
                    for (Path file : remainedFiles) {
                        builder.append(file.toFile().getAbsolutePath()).append('\n');
                    }
                    logger.log(_48_LEVEL, _48, builder.toString());
                }
            } catch (IOException e) {
                if (logger.isLoggable(_49_LEVEL)) {
                    logger.log(_49_LEVEL, _49, toBeDeleted, e);
                }
            }
        } else {
            if (logger.isLoggable(_109_LEVEL)) {
                logger.log(_109_LEVEL, _109, toBeDeleted);
            }
        }
    }

    /**
     * Removes the deployment root and WorkSpace. If the deployment unit is in the directory-format,
     * then remove the WorkSpace archive. Otherwise, it removes the deployment root archive.
     */
    private void clearDeploymentRootAndWorkSpace() {
        String toBeDeleted = null;

        try {
            // In directory mode only the workspace copy is removed. Otherwise the packaged
            // deployment root is removed, or its parent archive when graceful redeployment is
            // supported.
            if (isDirectoryModeApplication()) {
                toBeDeleted = getWorkspaceArchive().getArchiveUri();
                if (logger.isLoggable(_126_LEVEL))
                    logger.log(_126_LEVEL, _126, toBeDeleted);
            } else {
                if (gracefulRedeploymentInformation.isGracefulRedeploymentSupported()) {
                    toBeDeleted = getDeploymentRootArchive().getParentArchive().getArchiveUri();
                } else {
                    toBeDeleted = getDeploymentRootArchive().getArchiveUri();
                }

                if (logger.isLoggable(_111_LEVEL))
                    logger.log(_111_LEVEL, _111, toBeDeleted);
            }

            try {
                List<Path> remainedFiles = FileUtils.remove(toBeDeleted);
                if (!remainedFiles.isEmpty() && logger.isLoggable(_48_LEVEL)) {
                    StringBuilder builder = new StringBuilder();
                    for (Path file : remainedFiles) {
                        builder.append(file.toFile().getAbsolutePath()).append('\n');
                    }
                    logger.log(_48_LEVEL, _48, builder.toString());
                }
            } catch (IOException e) {
                // FileNotFoundException is rethrown to the outer catch, which logs _112. Other
                // IOExceptions are logged with _49. Neither leaves this method.
                if (e instanceof FileNotFoundException) {
                    throw e;
                }
                if (logger.isLoggable(_49_LEVEL)) {
                    logger.log(_49_LEVEL, _49, toBeDeleted, e);
                }
            }
        } catch (IOException ioe) {
            if (logger.isLoggable(_112_LEVEL)) {
                logger.log(_112_LEVEL, _112, toBeDeleted);
            }
        }
    }

    /**
     * remove download file if it is downloaded
     */
    protected void clearDownloadFile() {
        // Only EARs, other non-module deployers and standalone modules delete their downloaded
        // file.
        boolean isStandaloneModuleOrEAR = false;
        if (this instanceof ModuleDeployer) {
            ModuleDeployer module = (ModuleDeployer) this;
            if (module.getEARDeployer() == null) {
                isStandaloneModuleOrEAR = true;
            }
        } else {
            isStandaloneModuleOrEAR = true;
        }

        // The file is deleted only when applicationPath lies under the downloaded application or
        // downloaded staging directory.
        if (isStandaloneModuleOrEAR && (isDownloadedApp(applicationPath) || isDownloadedStagingApp(applicationPath))) {
            if (gracefulRedeploymentInformation.isGracefulRedeploymentSupported()) {
                String applicationPackagedTime = gracefulRedeploymentInformation.getApplicationPackagedTime();
                String downloadFilePackaedTime = Long.toString(new File(applicationPath).lastModified());

                // With graceful redeployment, deletion needs the file's lastModified, as a decimal
                // string, to equal the recorded packaged time. For example, "12345" against
                // "12345" deletes the file, while a file touched since then to "12399" is kept.
                if (applicationPackagedTime.equals(downloadFilePackaedTime)) {
                    new File(applicationPath).delete();
                }
            } else {
                new File(applicationPath).delete();
            }
        }
    }

    /**
     * Check whether application is placed in download directory or not.
     */
    private boolean isDownloadedApp(String applicationPath) {
        // A plain string prefix test on the canonical path. An IOException while resolving it
        // counts as not downloaded, so nothing is deleted.
        File applicationFile = new File(applicationPath);
        try {
            return applicationFile.getCanonicalPath().startsWith(JeusEnvironment.currentDomain().getDownloadedAppDirName());
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isDownloadedStagingApp(String applicationPath) {
        File applicationFile = new File(applicationPath);
        try {
            return applicationFile.getCanonicalPath().startsWith(JeusEnvironment.currentDomain().getDownloadedStagingDirName());
        } catch (IOException e) {
            return false;
        }
    }

    public File getGenerationDirectory() {
        // Computed once and cached. A module in an EAR uses a subdirectory of the EAR's generation
        // directory named from its module URI. Anything else uses the server generated home plus
        // applicationID, followed by the friendly packaged time when one is set. With no Server
        // instance the field stays null and is recomputed on the next call.
        if (generationDirectory == null) {
            if (this instanceof ModuleDeployer) {
                ModuleDeployer thisModule = (ModuleDeployer) this;
                EARDeployer app = thisModule.getEARDeployer();
                if (app != null) {
                    String moduleDirPath = FileNameUtils.getExtractDirName(thisModule.getModuleUri());
                    generationDirectory = new File(app.getGenerationDirectory(), moduleDirPath);
                } else if (Server.getInstance() != null) {
                    generationDirectory = new File(Server.getInstance().getGeneratedDirHome().getFile(), combineApplicationNameAndIndex());
                }
            } else if (Server.getInstance() != null) {
                generationDirectory = new File(Server.getInstance().getGeneratedDirHome().getFile(), combineApplicationNameAndIndex());
            }
        }

        return generationDirectory;
    }

    public FileArchive getGenerationDirectoryArchive() {
        // Created on first use. An IOException is printed, null is returned, and the next call
        // tries again.
        if (generationDirectoryArchive == null) {
            String dirPath = getGenerationDirectory().getAbsolutePath();
            if (logger.isLoggable(_113_LEVEL))
                logger.log(_113_LEVEL, _113, getApplicationID(), dirPath);
            try {
                generationDirectoryArchive = FileArchiveFactory.createArchiveStatic(dirPath);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return generationDirectoryArchive;
    }

    public boolean isEarAppNotUndeployed() {
        try {
            // True only when a parent target module exists and its "Undeployed" MBean attribute is
            // false. Any failure, including an attribute that is not a Boolean, is rethrown as
            // JeusRuntimeException.
            return (getTargetModuleID() != null && getTargetModuleID().getParentTargetModuleID() != null && !(Boolean) JMXUtility.getAttributeWithTargetModuleID(j2EEDeployedObject.getMbs(), getTargetModuleID().getParentTargetModuleID(), "Undeployed"));
        } catch (Exception ex) {
            throw new JeusRuntimeException(ex);
        }
    }

    protected abstract void createDeploymentRootAndWorkspace() throws JeusDeploymentException;

    /**
     * Decides whether the earlier generated image can be reused. lastModifiedTime is captured here
     * and later written by updateAppInfoFile, so this method must run first.
     */
    public void checkDeploymentImageResuable() throws JeusDeploymentException {
        File application = new File(applicationPath);
        // File.lastModified gives 0 for a missing file, and that 0 is then compared against the
        // stored timestamp.
        lastModifiedTime = application.lastModified();
        useDeployedImage = false;

        File generationDirectory = getGenerationDirectory();

        boolean existing = generationDirectory.exists();

        if (existing) {
            try {
                FileArchive dir = FileArchiveFactory.createArchiveStatic(generationDirectory.getAbsolutePath());

                // Reuse requires a stored info file whose application name, path and source
                // timestamp all match; a missing file, or an IOException, means no reuse.
                DeployedApplicationInfo appInfo = DeployedApplicationInfo.load(dir);
                if (appInfo != null) {
                    if (appInfo.isSameApplication(applicationName, applicationPath, lastModifiedTime)) {
                        useDeployedImage = true;
                    }
                }
            } catch (IOException ex) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(_128_LEVEL, _128, ex);
                }
            }
        }

        // A directory-mode EAR never reuses its deployed image, whatever the info file says.
        if (this.getModuleType() == JeusModuleType.EAR) {
            if (isDirectoryModeApplication()) {
                if (logger.isLoggable(_509_LEVEL)) {
                    logger.log(_509_LEVEL, _509, applicationID);
                }
                useDeployedImage = false;
            }
        }

        // set the application changed information to deployment context
        if (useDeployedImage) {
            deploymentContext.setApplicationChanged(false);
        } else {
            deploymentContext.setApplicationChanged(true);
        }

        // Reuse forces fast deploy. Otherwise the generation archive is created now so that
        // updateAppInfoFile can write into it.
        if (this.useDeployedImage) {
            this.setFastDeploy(true);
        } else {
            generationDirectoryArchive = getGenerationDirectoryArchive();
        }
    }

    public void updateAppInfoFile() {
        // Writes nothing when the image was reused. Otherwise it records the source timestamp
        // captured by checkDeploymentImageResuable and the current time; a store failure is only
        // logged.
        if (!useDeployedImage) {
            FileArchive dir = getGenerationDirectoryArchive();
            DeployedApplicationInfo appInfo = new DeployedApplicationInfo(applicationName, applicationPath);
            appInfo.setSourceTimestamp(lastModifiedTime);

            long now = System.currentTimeMillis();
            appInfo.setDeploymentTimestamp(now);

            try {
                appInfo.store(dir);
            } catch (IOException ex) {
                if (logger.isLoggable(_120_LEVEL)) {
                    logger.log(_120_LEVEL, _120, dir.getArchiveUri(), ex);
                }
            }
        }
    }

    //======================================================================
    // Persistence Unit
    //======================================================================
    protected void addPersistenceUnits(String puUri, Persistence puDescriptor) throws IOException {
        File puFile;
        // A null or empty URI means the deployment root itself. Otherwise the URI is resolved
        // under the root with '/' turned into the platform separator, so "lib/pu.jar" becomes
        // "lib\pu.jar" on Windows. A repeated URI replaces the earlier entry.
        if (puUri == null || puUri.equals("")) {
            puFile = new File(getDeploymentRootArchive().getArchiveUri());
        } else {
            puFile = new File(getDeploymentRootArchive().getArchiveUri(), puUri.replace('/', File.separatorChar));
        }

        PersistenceUnits pu = new PersistenceUnits(puUri, puFile, puDescriptor);
        persistenceUnits.put(puUri, pu);
    }

    protected PersistenceUnit getPersistenceUnit(String unitName) throws PersistenceUnitNotFoundException {
        PersistenceUnit emf = null;

        // A name made only of whitespace counts as blank, the same as null.
        if (unitName == null || unitName.trim().equals("")) {
            // With no unit name, the application must declare exactly one persistence descriptor
            // holding at most one unit. If the only descriptor has no units, null is returned.
            Collection<PersistenceUnits> pus = getAllPersistenceUnits();
            if (pus.isEmpty()) {
                throw new PersistenceUnitNotFoundException("There is no persistence unit.");
            }
            /*
             * be sure that there is only one persistence unit
             */
            if (pus.size() > 1) {
                throw new PersistenceUnitNotFoundException("There is more than one persistence unit. Provide a unitName.");
            }

            PersistenceUnits pu = pus.iterator().next();
            /*
             * be sure that there is only one persistence unit in the 'persistence.xml'
             */
            Collection<PersistenceUnit> managers = pu.getPersistenceUnitCollection();
            if (managers.size() > 1) {
                throw new PersistenceUnitNotFoundException("There is more than one persistence unit. Provide a unitName.");
            }

            if (managers.size() == 1) {
                return managers.iterator().next();
            }
        } else {
            // Descriptors are searched in HashMap value order, which is undefined, and the first
            // one that has the unit wins. If several descriptors declare the same unit name, which
            // one is returned is not fixed.
            for (PersistenceUnits pu : getAllPersistenceUnits()) {
                emf = pu.getPersistenceUnit(unitName);
                if (emf != null) {
                    return emf;
                }
            }
        }

        return null;
    }

    protected Persistence getPersistenceDescriptor(AbstractArchive puRootArchive) throws DeploymentException {
        Persistence persistence = null;

        try {
            PersistenceDescriptorFile descFile = new PersistenceDescriptorFile();

            // An archive with no persistence descriptor returns null rather than an empty
            // Persistence.
            if (!descFile.existsDescriptorFile(puRootArchive)) {
                return null;
            }

            if (logger.isLoggable(_115_LEVEL)) {
                logger.log(_115_LEVEL, _115);
            }

            persistence = (Persistence) descFile.getDeploymentDescriptor(puRootArchive);

            if (logger.isLoggable(_116_LEVEL)) {
                logger.log(_116_LEVEL, _116);
            }

            return persistence;
        } catch (Exception ex) {
            if (logger.isLoggable(_119_LEVEL)) {
                logger.log(_119_LEVEL, _119);
            }
            throw new DeploymentException(ex);
        }
    }

    protected void loadPersistenceUnits() throws DeploymentException {
        try {
            // Units load in key order with the deployer's class loader. The first
            // DeploymentException ends the loop after logging, and units already loaded stay
            // loaded.
            for (String puUri : persistenceUnits.keySet()) {
                PersistenceUnits pu = getPersistenceUnits(puUri);
                if (logger.isLoggable(_117_LEVEL)) {
                    logger.log(_117_LEVEL, _117, pu.getPersistenceUnitRootFile().getAbsolutePath());
                }

                pu.load(getClassLoader());
            }
        } catch (DeploymentException ex) {
            if (logger.isLoggable(_118_LEVEL)) {
                logger.log(_118_LEVEL, _118, ex);
            }
            throw ex;
        }
    }

    /**
     * Default no-op hook for port component links.
     */
    public void processPortComponentlink(ServiceClientType serviceClientType, ServiceRefType serviceRefType) {
        /* do nothing */
    }

    public ApplicationDeploymentDescription getApplicationDeploymentDescription() {
        return applicationDeploymentDescription;
    }

    public String getApplicationID() {
        return applicationID;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    /**
     * Affects checkDeploymentImageResuable, updateAppInfoFile and clearDownloadFile;
     * makeWorkSpacePath reads the description's path, not this field.
     */
    public void setApplicationPath(String applicationPath) {
        this.applicationPath = applicationPath;
    }

    public abstract JeusModuleType getModuleType();

    /**
     * Changes the field checked for WAR in createDeployedApplicationInformation; getModuleType,
     * used by checkDeploymentImageResuable, is separate and abstract.
     */
    public void setApplicationType(JeusModuleType applicationType) {
        this.applicationType = applicationType;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String name) {
        applicationName = name;
    }

    public ClassLoading getClassLoading() {
        return classLoading;
    }

    public void setClassLoading(ClassLoading classLoading) {
        this.classLoading = classLoading;
    }

    public boolean isFastDeploy() {
        return fastDeploy;
    }

    public void setFastDeploy(boolean fastDeploy) {
        this.fastDeploy = fastDeploy;
    }

    public boolean isBootTime() {
        return isBoot;
    }

    public void setBootTime(boolean bootTime) {
        isBoot = bootTime;
    }

    public boolean isKeepGenerated() {
        return keepGenerated;
    }

    public void setKeepGenerated(boolean keepGenerated) {
        this.keepGenerated = keepGenerated;
    }

    public boolean isDirectoryModeApplication() {
        return isDirectoryModeApplication;
    }

    public void setDirectoryModeApplication(boolean directoryModeApplication) {
        isDirectoryModeApplication = directoryModeApplication;
    }

    public String getSecurityDomainName() {
        return securityDomainName;
    }

    /**
     * Reads the description, so it fails before initialize has set one.
     */
    public boolean isSystemApp() {
        return applicationDeploymentDescription.isSystemApp();
    }

    /**
     * Returns the deployment root archive
     *
     * @return the deployment root archive
     */
    @Override
    public FileArchive getDeploymentRootArchive() {
        return deploymentRootArchive;
    }

    public void setDeploymentRootArchive(FileArchive deploymentRootArchive) {
        this.deploymentRootArchive = deploymentRootArchive;
    }

    public void setModuleGenerationDirectoryArchive(FileArchive archive) {
        generationDirectoryArchive = archive;
    }

    public abstract ClassLoader getClassLoader();

    public ClassLoader getApplicationClassLoader() {
        return applicationClassLoader;
    }

    public void setApplicationClassLoader(ClassLoader loader) {
        this.applicationClassLoader = loader;
    }

    /**
     * Check whether this application gets in cluster.
     *
     * @return if this application is in cluster, return true otherwise, false.
     */
    public boolean isClusteredApplication() {
        // Only a non-embedded container running in a server can be clustered. Such a server is
        // clustered when the domain descriptor names a cluster for it, or when its JNDI server has
        // a replicate group.
        if (!JeusEnvironment.isEmbeddedContainer() && JeusEnvironment.isRunningInServer()) {
            if (JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                    .getClusterNameOf(JeusEnvironment.getCurrentServerName()) != null) {
                return true;
            } else if (JEUSConfigurationRoot.getInstance().getServerDescriptor().getJNDIServerDescriptor()
                    .getReplicateGroup() != null) {
                return true;
            }
        }
        return false;
    }

    public List<String> getServerTargets() {
        // A read-only view backed by the list, so later addTargetServer calls are visible through
        // it.
        return Collections.unmodifiableList(serverTargetsInCluster);
    }

    public void addTargetServer(String targetServerName) {
        serverTargetsInCluster.add(targetServerName);
    }

    public DeploymentContext getDeploymentContext() {
        return deploymentContext;
    }

    public void pushDeploymentContext() {
        // The context stack is static on DeploymentContext. Every push in this class is matched by
        // a pop in a finally block.
        DeploymentContext.pushContext(deploymentContext);
    }

    public void popDeploymentContext() {
        DeploymentContext.popContext();
    }

    /**
     * Returns the application's state
     *
     * @return the application's state
     */
    public ApplicationState getState() {
        return state.get();
    }

    public void setState(ApplicationState state) {
        // Sets the state directly, bypassing the compareAndSet checks used by the lifecycle
        // methods.
        this.state.set(state);
    }

    public Policy getAppPolicy() {
        return appPolicy;
    }

    public void setAppPolicy(Policy appPolicy) {
        // Wraps the given policy inside a new Policy, so getAppPolicy returns that wrapper, not
        // the argument itself.
        Policy policy = new Policy();
        policy.add(appPolicy);
        this.appPolicy = policy;
    }

    public J2EEDeployedObject getJ2EEDeployedObject() {
        return j2EEDeployedObject;
    }

    public boolean isUndeployed() {
        return isUndeployed;
    }

    public TargetModuleID getTargetModuleID() {
        return targetModuleID;
    }

    public void setAppNamingEnvManager(ApplicationNamingEnvManager appNamingEnvManager) {
        this.appNamingEnvManager = appNamingEnvManager;
    }

    public ApplicationNamingEnvManager getAppNamingEnvManager() {
        return appNamingEnvManager;
    }

    protected PersistenceUnits getPersistenceUnits(String puUri) {
        return persistenceUnits.get(puUri);
    }

    public void setPersistenceUnits(Map<String, PersistenceUnits> unitsMap) {
        persistenceUnits = unitsMap;
    }

    public boolean isPersistenceUnitDeclared() {
        // Counts descriptors, not units, so a single descriptor with no units still returns true.
        return persistenceUnits.size() > 0;
    }

    /**
     * Returns the list of persistence units
     *
     * @return the list of persistence units
     */
    public Map<String, PersistenceUnits> getPersistenceUnits() {
        return persistenceUnits;
    }

    protected Collection<PersistenceUnits> getAllPersistenceUnits() {
        // A read-only view of the map's values; it reflects later additions.
        return Collections.unmodifiableCollection(persistenceUnits.values());
    }

    public boolean isCDIApplication() {
        return cdiArchiveInfo != null;
    }

    //======================================================================
    // CDI Application related fields/methods
    //======================================================================

    public CDIArchiveInfo getCDIArchiveInfo() {
        return cdiArchiveInfo;
    }

    public String getdeploymentDescriptor() throws Exception {
        return j2EEDDString;
    }

    public void setJ2EEDDString(String desc) {
        j2EEDDString = desc;
    }

    public String getjeusDeploymentPlan() throws Exception {
        return jeusDDString;
    }

    public void setJeusDeploymentPlan(String plan) {
        jeusDDString = plan;
    }

    private String combineApplicationNameAndIndex() {
        // Keys on the packaged time being non-null, whereas makeInternalUniqueName and
        // makeWorkSpacePath check isGracefulRedeploymentSupported.
        if (gracefulRedeploymentInformation.getApplicationPackagedTime() != null) {
            return applicationID + File.separator + FileNameUtils.makeFriendlyFileName(gracefulRedeploymentInformation.getApplicationPackagedTime());
        } else
            return applicationID;
    }

    /**
     * Returns the application index (the application packaged/compiled time).
     * Used in the generated directory home.
     *
     * @return the application index
     */
    public String getApplicationIndex() {
        // The only accessor here that tolerates missing redeploy information.
        return gracefulRedeploymentInformation == null ? null : gracefulRedeploymentInformation.getApplicationPackagedTime();
    }

    /**
     * Returns the application time = application packaged/compiled time.
     *
     * @return the application's time
     */
    public String getApplicationTime() {
        return gracefulRedeploymentInformation.getApplicationPackagedTime();
    }

    void makeInternalUniqueName() {
        StringBuilder builder = new StringBuilder();
        builder.append("_").append(applicationName);
        // The packaged time is appended as-is, unlike the file paths, which pass it through
        // makeFriendlyFileName.
        if (gracefulRedeploymentInformation.isGracefulRedeploymentSupported()) {
            builder.append("_").append(gracefulRedeploymentInformation.getApplicationPackagedTime());
        }
        internalUniqueName = builder.toString();
    }

    public String getInternalUniqueName() {
        return internalUniqueName;
    }

    public String getUniqueSessionScope() {
        // Removes one leading underscore, so "_shop_123" gives "shop_123". Values built by
        // makeInternalUniqueName always start with one.
        if (internalUniqueName.startsWith("_")) {
            return internalUniqueName.substring(1, internalUniqueName.length());
        }

        return internalUniqueName;
    }

    public String getPolicyIdForServlet() {
        // Servlet policies are keyed by the same internal unique name.
        return getInternalUniqueName();
    }

    /**
     * Returns the last modified time of the application file.
     *
     * @return the application's last modified time
     */
    public long getApplicationPackagedTime() {
        // Returns the file timestamp captured in checkDeploymentImageResuable, or 0 before it
        // runs; getApplicationTime returns the redeploy packaged-time string instead.
        return lastModifiedTime;
    }

    /**
     * Returns the graceful re-deployment information.
     *
     * @return the re-deployment information
     */
    public GracefulRedeploymentInformation getGracefulRedeploymentInformation() {
        return gracefulRedeploymentInformation;
    }

    public void setRepresentativeMBean(J2EEManagedObjectSupport representativeMBean) {
        this.representativeMBean = representativeMBean;
    }

    public J2EEManagedObjectSupport getRepresentativeMBean() {
        return representativeMBean;
    }
    
    /**
     * Default no-op hook.
     */
    protected void changeRepresentativeMBeanReference(J2EEDeployedObjectMBean realMBeanRef) {}
    
    /**
     * Default no-op hook.
     */
    protected void rollbackComponentRepresentativeMBeanReferences() {}

    public DeployedApplicationInformation createDeployedApplicationInformation() {
        DeployedApplicationInformation deployedAppInfo = new DeployedApplicationInformation();
        ApplicationDeploymentDescription deploymentDescription = getApplicationDeploymentDescription();

        // For a WAR the deployer is cast to ModuleDeployer, and the shared description is changed
        // in place to carry its request info.
        if(applicationType == JeusModuleType.WAR) {
            ModuleDeployer module = ((ModuleDeployer) this);
            deploymentDescription.setRequestInfo(module.getRequestInfo());
        }

        deployedAppInfo.setDeploymentDescription(deploymentDescription);
        deployedAppInfo.setApplicationState(getState());
        deployedAppInfo.setObjectName(getJ2EEDeployedObject().getObjectName());
        deployedAppInfo.setApplicationTime(getApplicationTime());

        //Process Re-targeting
        if(deploymentDescription.isAllTarget()) {
            deployedAppInfo.setAllTarget();
        }

        if(deploymentDescription.getServerNames() != null && !deploymentDescription.getServerNames().isEmpty()) {
            deployedAppInfo.setServerTargets(deploymentDescription.getServerNames());
        }

        if(deploymentDescription.getClusterNames() != null && !deploymentDescription.getClusterNames().isEmpty()) {
            deployedAppInfo.setClusterTargets(deploymentDescription.getClusterNames());
        }

        if(deploymentDescription.isExcludeDomainAdminServerFromAllTarget()) {
            deployedAppInfo.setExcludesDomainAdminServerFromAllTarget(true);
        }

        if(deploymentDescription.getVirtualHostName() != null) {
            deployedAppInfo.setVirtualHostTarget(deploymentDescription.getVirtualHostName());
        }

        return deployedAppInfo;
    }

    protected final String makeWorkSpacePath() {
        // Builds deployed dir, then applicationID, then the friendly packaged time when graceful
        // redeployment is supported, then the root name of the description's path. For example,
        // deployed dir D, id "shop" and time T give D/shop/friendly(T)/ followed by that root
        // name.
        String workspacePath = JeusEnvironment.currentServerContext().getDeployedDirPath() + File.separator +
                applicationID;
        if (gracefulRedeploymentInformation.isGracefulRedeploymentSupported()) {
            workspacePath = workspacePath + File.separator +
                    FileNameUtils.makeFriendlyFileName(gracefulRedeploymentInformation.getApplicationPackagedTime());
        }

        workspacePath = workspacePath + File.separator + FileNameUtils.getDeploymentRootName(applicationDeploymentDescription.getApplicationPath());
        return workspacePath;
    }

    public WeldBootstrap getWeldBootstrap() {
        return weldBootstrap;
    }

    public FileArchive getWorkspaceArchive() {
        return workspaceArchive;
    }

    public void setWorkspaceArchive(FileArchive workspaceArchive) {
        this.workspaceArchive = workspaceArchive;
    }

    public boolean isUseDeployedImage() {
        return useDeployedImage;
    }

    protected abstract void createDeploymentPlanApplier(AbstractDeployer deployer);

    public abstract void setGracefulUndeployerWorkItem(WorkItem workItem);

    public DeploymentPlanApplier getDeploymentPlanApplier() {
        return deploymentPlanApplier;
    }

    public final PermissionCollection addJavaPermissionsToPermissionCollection(PermissionCollection permissions) {
        // Permissions from the XML are always registered with the deployed object's policy, even
        // when the list is empty. A null collection is replaced only when the XML has permissions,
        // so a null input with none comes back null.
        Collection<Permission> permissionsInPermissionsXml = getJavaPermissionsInXml();

        j2EEDeployedObject.addAppPermissionsToPolicy(permissionsInPermissionsXml);

        if (permissionsInPermissionsXml.size() > 0) {
            if (permissions == null) {
                permissions = j2EEDeployedObject.getPermissionsWithDefaultPcAndAppPc();
            }

            for (Permission permission : permissionsInPermissionsXml) {
                permissions.add(permission);
            }
        }
        return permissions;
    }

    private Collection<Permission> getJavaPermissionsInXml() {
        Collection<Permission> permissionCollection = new ArrayList<Permission>();
        // META-INF is tried first and WEB-INF only when META-INF has no descriptor. With neither,
        // an empty list is returned.
        PermissionsDescriptorFile permissionsDescriptorFile = new PermissionsDescriptorFile("META-INF");
        if (!permissionsDescriptorFile.existsDescriptorFile(deploymentRootArchive)) {
            permissionsDescriptorFile = new PermissionsDescriptorFile("WEB-INF");
            if (!permissionsDescriptorFile.existsDescriptorFile(deploymentRootArchive)) {
                return permissionCollection;
            }
        }

        try {
            Permissions javaPermissionsInXml = (Permissions) permissionsDescriptorFile.getDeploymentDescriptor(deploymentRootArchive);

            for (Permissions.Permission permissionInXml : javaPermissionsInXml.getPermission()) {
                Permission permissionObject = createPermission(permissionInXml.getClassName(),
                        permissionInXml.getName(), permissionInXml.getActions());
                permissionCollection.add(permissionObject);
            }
        } catch (Exception fileEx) {
            if (logger.isLoggable(_500_LEVEL)) {
                logger.log(_500_LEVEL, _500, fileEx);
            }
        }
        return permissionCollection;
    }

    private static Permission createPermission(FullyQualifiedClassType className,
                                               jeus.xml.binding.j2ee.String name, jeus.xml.binding.j2ee.String actions)
            throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // The class is loaded through the server root class loader by its trimmed name, and its
        // (String, String) constructor is called. A missing name or actions element is passed as
        // null, and a class without that constructor throws NoSuchMethodException to the caller.
        ApplicationRootClassLoader rootClassLoader = Server.getRootClassLoader();
        String nameValue = null;
        String actionsValue = null;

        if (name != null) {
            nameValue = name.getValue();
        }
        if (actions != null) {
            actionsValue = actions.getValue();
        }

        return (Permission) rootClassLoader.loadClass(className.getValue().trim()).getConstructor(new Class[]{String.class,
                String.class}).newInstance(new Object[]{nameValue, actionsValue});
    }

    /**
     * Default answer; overriding deployers decide for themselves.
     */
    public boolean hasBeansXml() throws DeploymentException, IOException {
        return false;
    }

    public void processInstalledLibraries(List<AbstractArchive> classPathArchiveList, PermissionCollection permissionCollection) throws IOException {
        // Adds the deployment root's extension-list libraries to the given class path list and
        // permission collection.
        ClassPathProcessor.processExtensionList(deploymentRootArchive, classPathArchiveList, permissionCollection);
    }
    
    public abstract void processSharedLibraries(List<AbstractArchive> classPathArchiveList, PermissionCollection permissionCollection) throws JeusDeploymentException;

    private void checkExistenceOfDependentLibrary() throws JeusDeploymentException {
        // Each dependent library must resolve by id and version before distribution. A null
        // version fails with message _723, which names the application; otherwise _724 names the
        // library and version.
        if(applicationDeploymentDescription != null && !applicationDeploymentDescription.getDependentLibraries().isEmpty()) {
            for(LibraryVersionInfo libraryVersionInfo : applicationDeploymentDescription.getDependentLibraries()) {
                String libraryId = libraryVersionInfo.getLibraryId();
                String version = libraryVersionInfo.getVersion();
                LibraryDeployer libraryDeployer = DeploymentAdministrator.getInstance().getLibraryDeployer(libraryId, version);
                if(libraryDeployer == null) {
                    if(version == null) {
                        throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._723, new Object[] {applicationID, libraryId})); 
                    } else {
                        throw new JeusDeploymentException(JeusMessageBundles.getMessage(JeusMessage_Deploy._724, new Object[] {libraryId, version})); 
                    }
                }
            }
        }        
    }

    /** add application dependent library classloader **/
    public void addLibraryDependencies(ArchiveArrayClassLoader classLoader) {
        // Unlike the distribute-time check, a missing library is only logged and skipped here.
        // Each found library adds its class loader, cast to LibraryClassLoader, and records this
        // description as a user; all class loaders are then added in one call.
        if(applicationDeploymentDescription != null && !applicationDeploymentDescription.getDependentLibraries().isEmpty()) {
            List<LibraryClassLoader> libraryClassLoaders = new ArrayList<LibraryClassLoader>();
            for(LibraryVersionInfo libraryVersionInfo : applicationDeploymentDescription.getDependentLibraries()) {
                String libraryId = libraryVersionInfo.getLibraryId();
                String version = libraryVersionInfo.getVersion();
                LibraryDeployer libraryDeployer = DeploymentAdministrator.getInstance().getLibraryDeployer(libraryId, version);
                if(libraryDeployer == null) {
                    if(version == null) {                        
                        if(logger.isLoggable(_713_LEVEL)) {
                            logger.log(_713_LEVEL, _713, applicationID, libraryId);
                        }
                    } else {
                        if(logger.isLoggable(_714_LEVEL)) {
                            logger.log(_714_LEVEL, _714, applicationID, libraryId, version);
                        }
                    }
                } else {
                    libraryClassLoaders.add((LibraryClassLoader) libraryDeployer.getClassLoader());
                    libraryDeployer.addApplicationDescription(applicationDeploymentDescription);
                    if(logger.isLoggable(_729_LEVEL)) {
                        logger.log(_729_LEVEL, _729, libraryId, version, applicationID);
                    }
                }
            }
            classLoader.addLibraryClassLoaders(libraryClassLoaders);
        }        
    }

    public void removeLibraryDependencies() {
        // Undoes addLibraryDependencies by unregistering this description from each library still
        // present; missing libraries are ignored.
        if(applicationDeploymentDescription != null && !applicationDeploymentDescription.getDependentLibraries().isEmpty()) {
            for(LibraryVersionInfo libraryVersionInfo : applicationDeploymentDescription.getDependentLibraries()) {
                String libraryId = libraryVersionInfo.getLibraryId();
                String version = libraryVersionInfo.getVersion();
                LibraryDeployer libraryDeployer = DeploymentAdministrator.getInstance().getLibraryDeployer(libraryId, version);
                if(libraryDeployer != null) {
                    libraryDeployer.removeApplicationDescription(applicationDeploymentDescription);
                }
            }
        }        
    }
}
