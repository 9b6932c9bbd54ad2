package jeus.service.library.shared;

import java.security.PermissionCollection;
import java.util.List;

import jeus.deploy.archivist.AbstractArchive;

/** The libraries the server shares with applications. */
public class SharedLibraryManager {
    private static final SharedLibraryManager instance = new SharedLibraryManager();

    public static SharedLibraryManager getInstance() {
        return instance;
    }

    /** Adds the bean validation provider's jars; this server installs none, so nothing is added. */
    public void addHibernateValidatorToClassPathList(List<AbstractArchive> classPath, PermissionCollection permissions) {
    }
}
