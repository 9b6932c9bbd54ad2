package jeus.tool.console.command.configuration;

/** What a configuration command did. */
public enum Action {
    SHOW, ADD, MODIFY, REMOVE
}
