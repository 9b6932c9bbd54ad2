package jeus.container;

import jeus.deploy.archivist.FileArchive;

/** A deployed unit that runs in a container. */
public interface ExecutionModule {
    /** The directory that the unit's content is read from. */
    FileArchive getDeploymentRootArchive();
}
