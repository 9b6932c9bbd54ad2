package jeus.servlet.engine;

/** Placeholder for the deployed web context, which the deployment issue writes. */
public class Context {
}
