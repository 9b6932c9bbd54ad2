package jeus.deploy.deployer.description;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jeus.deploy.deployer.description.type.ClassLoading;
import jeus.deploy.deployer.description.type.JeusModuleType;
import jeus.xml.binding.jeusDD.ApplicationType;
import jeus.xml.binding.jeusDD.DependentLibraryType;

/** An application of domain.xml as deployed here: a standalone web module (directory or WAR) with its own class loader. */
public class ApplicationDeploymentDescription {
    private final ApplicationType application;
    private final String applicationPath;
    private final List<LibraryVersionInfo> dependentLibraries = new ArrayList<>();
    private String requestInfo;

    /** @param domainHome the folder that a relative application path starts from */
    public ApplicationDeploymentDescription(ApplicationType application, File domainHome) {
        this.application = application;
        File path = new File(application.getPath());
        applicationPath = (path.isAbsolute() ? path : new File(domainHome, application.getPath())).getAbsolutePath();
        for (DependentLibraryType library : application.getDependentLibrary()) {
            dependentLibraries.add(new LibraryVersionInfo(library.getLibraryId(), library.getVersion()));
        }
    }

    /** The application's entry in domain.xml. */
    public ApplicationType getApplication() {
        return application;
    }

    public String getApplicationId() {
        return application.getId();
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public JeusModuleType getApplicationType() {
        return JeusModuleType.WAR;
    }

    public String getApplicationName() {
        return application.getId();
    }

    public boolean isFastDeploy() {
        return false;
    }

    public boolean isKeepGenerated() {
        return false;
    }

    /** null: the default application domain. */
    public String getSecurityDomainName() {
        return null;
    }

    public boolean isDirectoryMode() {
        return new File(applicationPath).isDirectory();
    }

    public ClassLoading getClassLoading() {
        return ClassLoading.ISOLATED;
    }

    public boolean isSystemApp() {
        return false;
    }

    public List<LibraryVersionInfo> getDependentLibraries() {
        return dependentLibraries;
    }

    /** The web module's context path. */
    public void setRequestInfo(String requestInfo) {
        this.requestInfo = requestInfo;
    }

    public boolean isAllTarget() {
        return false;
    }

    public List<String> getServerNames() {
        return application.getTargetServer();
    }

    /** Applications target servers only. */
    public List<String> getClusterNames() {
        return null;
    }

    public boolean isExcludeDomainAdminServerFromAllTarget() {
        return false;
    }

    /** No virtual hosts: every module answers on every listener. */
    public String getVirtualHostName() {
        return null;
    }
}
