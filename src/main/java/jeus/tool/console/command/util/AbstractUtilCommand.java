package jeus.tool.console.command.util;

import jeus.tool.console.command.Command;
import jeus.tool.console.message.ConsoleMessageBundle;

/** A command whose description is one console message. */
public abstract class AbstractUtilCommand implements Command {

    public abstract int getDescriptionMsgNumber();

    /** The class name of the result's template, or null for the table template. */
    public abstract String getTemplateName();

    @Override
    public String getSimpleDescription() {
        return getMessage(getDescriptionMsgNumber());
    }

    public String getMessage(int message) {
        return ConsoleMessageBundle.getMessage(message);
    }
}
