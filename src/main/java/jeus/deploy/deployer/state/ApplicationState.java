package jeus.deploy.deployer.state;

/** The states a deployer moves through (AbstractDeployer changes them by compare-and-set). */
public enum ApplicationState {
    INSTALLED, DISTRIBUTING, DISTRIBUTED, STARTING, RUNNING, STOPPING, RETIRING, UNDISTRIBUTING
}
