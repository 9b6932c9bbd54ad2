/*
 * Keeps one deployer per application id, in deployment order, inside a single shared instance. At
 * service start it deploys each domain.xml application whose target servers include this server,
 * logging and skipping any that fails. At stop it undeploys them in reverse order. Deploy and
 * undeploy are synchronized on the instance, so only one thread at a time changes the map.
 */
package jeus.deploy.deployer;

import static jeus.util.message.JeusMessage_Deploy.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jeus.deploy.deployer.description.ApplicationDeploymentDescription;
import jeus.deploy.deployer.description.GracefulRedeploymentInformation;
import jeus.deploy.deployer.state.ApplicationState;
import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.j2ee.J2EEDeployedObject;
import jeus.server.service.JeusLifeCycleService;
import jeus.servlet.deployment.WebModuleDeployer;
import jeus.util.logging.JeusLogger;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.ApplicationType;
import jeus.xml.binding.jeusDD.DomainType;

/** Deploys this server's applications of domain.xml at its start (a failure is logged, the rest go on) and undeploys them at its stop. */
public class DeploymentAdministrator implements JeusLifeCycleService {
    private static final JeusLogger logger = JeusLogger.getLogger("jeus.deploy");
    private static final DeploymentAdministrator instance = new DeploymentAdministrator();

    /**
     * Insertion-ordered, so stopService can undeploy in the reverse of the order in which
     * applications were deployed.
     */
    private final Map<String, AbstractDeployer> deployers = new LinkedHashMap<>();
    private boolean startOnBoot = true;

    public static DeploymentAdministrator getInstance() {
        return instance;
    }

    @Override
    public String getServiceName() {
        return "deployment";
    }

    @Override
    public void startService() {
        DomainType domainType = JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainType();
        if (domainType.isSetApplications()) {
            for (ApplicationType application : domainType.getApplications().getApplication()) {
                // Only applications that list this server's name, matched exactly, are deployed
                // here.
                if (application.getTargetServer().contains(JeusEnvironment.getCurrentServerName())) {
                    try {
                        deploy(application);
                    } catch (Exception e) {
                        // One failure must not keep the remaining applications from deploying.
                        logger.log(_801_LEVEL, _801, application.getId(), e.getMessage());
                    }
                }
            }
        }
    }

    /** Initializes, distributes and starts the application as a web module. */
    public synchronized AbstractDeployer deploy(ApplicationType application) throws Exception {
        J2EEDeployedObject deployedObject = new J2EEDeployedObject(application.getId());
        WebModuleDeployer deployer = new WebModuleDeployer(deployedObject);
        // The deployed object and the deployer refer to each other before the MBean is created.
        deployedObject.setDeployer(deployer);
        deployedObject.createMBean();
        try {
            deployer.setBootTime(true);
            deployer.initialize(new ApplicationDeploymentDescription(application, JeusEnvironment.currentDomain().getDomainHome()),
                    new GracefulRedeploymentInformation());
            deployer.distribute();
        } catch (Exception e) {
            // A failed initialize or distribute removes the MBean so that a retry can register it
            // again; the deployer is not recorded.
            deployedObject.destroyMBean();
            throw e;
        }
        // Recorded before start, so an application whose start fails is still undeployed at stop.
        deployers.put(application.getId(), deployer);
        deployer.start();
        logger.log(_800_LEVEL, _800, application.getId(), deployer.getApplicationPath(), deployer.getState());
        return deployer;
    }

    /** Stops the application when it runs, then undistributes it, which removes its work files. */
    public synchronized void undeploy(String applicationId) throws Exception {
        // Removed first, so a failure in stop or undistribute still leaves the id out of the map.
        AbstractDeployer deployer = deployers.remove(applicationId);
        // Only a running application is stopped; an application in any other state goes straight
        // to undistribute.
        if (deployer.getState() == ApplicationState.RUNNING) {
            deployer.stop();
        }
        deployer.undistribute();
        logger.log(_802_LEVEL, _802, applicationId);
    }

    @Override
    public void stopService() {
        // Copied because undeploy removes entries from the map during the loop.
        List<String> applicationIds = new ArrayList<>(deployers.keySet());
        // Reverse order: the application deployed last is undeployed first.
        for (int i = applicationIds.size() - 1; i >= 0; i--) {
            try {
                undeploy(applicationIds.get(i));
            } catch (Exception e) {
                logger.log(_803_LEVEL, _803, applicationIds.get(i), e.toString(), e);
            }
        }
    }

    /** @return null: no library is deployed on this server */
    public LibraryDeployer getLibraryDeployer(String libraryId, String version) {
        return null;
    }

    @Override
    public boolean isStartOnBoot() {
        return startOnBoot;
    }

    @Override
    public void setStartOnBoot(boolean startOnBoot) {
        this.startOnBoot = startOnBoot;
    }
}
