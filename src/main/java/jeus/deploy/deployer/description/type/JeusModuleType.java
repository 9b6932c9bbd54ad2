/*
 * Kinds of deployed module: enterprise application or web module.
 */
package jeus.deploy.deployer.description.type;

public enum JeusModuleType {
    EAR, WAR
}
