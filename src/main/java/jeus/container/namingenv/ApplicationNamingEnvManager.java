package jeus.container.namingenv;

/** The java:comp naming environment of an application; web modules here get none yet. */
public class ApplicationNamingEnvManager {
}
