package jeus.deploy.plan;

/** Applies a deployment plan (settings that override a module's descriptors); this server has no deployment plans yet. */
public class DeploymentPlanApplier {
}
