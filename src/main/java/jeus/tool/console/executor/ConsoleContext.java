package jeus.tool.console.executor;

/** The context a command runs in: it runs inside the server that the console is connected to. */
public class ConsoleContext {
}
