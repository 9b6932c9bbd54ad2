/*
 * Template for configuration commands. run parses the options through the subclass's parser and
 * takes the exclusive configuration lock. It then lets process work on the editing copy of the
 * domain. For any action but SHOW it saves and activates that copy before turning the wrapper into
 * a Result. Whatever happens, if the current user still holds the lock at the end, cancel is
 * called.
 */
package jeus.tool.console.command.configuration;

import org.apache.commons.cli.CommandLine;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.server.service.internal.ConfigurationManagerMBean;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.model.Result;
import jeus.xml.binding.jeusDD.DomainType;

/**
 * A configuration command applied at once: under the configuration lock it edits the domain,
 * then saves and activates the change. A command that only shows changes nothing.
 */
public abstract class DynamicConfigurationCommand extends AbstractConfigurationCommand {

    protected abstract DynamicConfigurationOptionParser getOptionParser(CommandLine cli);

    protected abstract ConfigurationResultWrapper process(DynamicConfigurationOptionParser optionParser, DomainType domainType) throws CommandException;

    @Override
    public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
        // Options are parsed before the lock is taken, so a bad option value fails without
        // touching the configuration.
        DynamicConfigurationOptionParser optionParser = getOptionParser(cli).invoke();
        ConfigurationManagerMBean configurationManager = ConfigurationManagerAgentService.getInstance();
        configurationManager.lockExclusive(false);
        try {
            DomainType domainType = (DomainType) configurationManager.getEditingDomainType();
            ConfigurationResultWrapper configResult = process(optionParser, domainType);
            // SHOW skips saving and activation, and the finally block then cancels the untouched
            // edit.
            if (configResult.getAction() != Action.SHOW) {
                configurationManager.saveDomainType(domainType);
                configurationManager.activate();
            }
            return configResult.toResult();
        } catch (CommandException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new CommandException(e.toString());
        } finally {
            // cancel runs only while the current user still holds the lock, so a failure after
            // lockExclusive does not leave the lock held.
            if (configurationManager.currentUserHasLock()) {
                configurationManager.cancel();
            }
        }
    }

    public String getDomainName() {
        return JEUSConfigurationRoot.getInstance().getDomainDescriptor().getDomainName();
    }

    @Override
    public String getSecurity() {
        // The permission key of each such command is its name.
        return getName();
    }
}
