/*
 * Clears the domain-level log permission and owner settings. The nested parser only records
 * whether the "perm" and "own" flags were present. process sets the matching DomainType fields to
 * null and returns a REMOVE result that names the domain. With neither flag, nothing is cleared,
 * but the same REMOVE result is still returned.
 */
package jeus.tool.console.command.configuration;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_DomainConfigurationCommands;
import jeus.xml.binding.jeusDD.DomainType;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class RemoveDomainLogConfigCommand extends AbstractDomainLogCommand
{
	protected DynamicConfigurationOptionParser getOptionParser(CommandLine cli)
	{
		return new RemoveDomainLogConfigOptionParser(cli);
	}

	public Options getOptions()
	{
		// Uses the parent's shared option builder with false; SetDomainLogConfigCommand calls the
		// same method with true.
		return getOptions(false);
	}

	protected ConfigurationResultWrapper process(DynamicConfigurationOptionParser optionParser, DomainType domainType) throws CommandException
	{
		RemoveDomainLogConfigOptionParser domainLogConfigOptionParser = (RemoveDomainLogConfigOptionParser) optionParser;

		ConfigurationResultWrapper configResult = new ConfigurationResultWrapper(this);
		if(domainLogConfigOptionParser.permission)
		{
			domainType.setDomainLogPermission(null);
		}

		if(domainLogConfigOptionParser.owner)
		{
			domainType.setDomainLogChown(null);
		}
		configResult.setAction(Action.REMOVE);
		configResult.setConfigName(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._511,
				new Object[]{getDomainName()}));
		// Two follow-up show commands are added: the show-domain-log-config name, read from a new
		// instance, and this command's own name.
		configResult.addShowCommand(new ShowDomainLogConfigCommand().getName());
		configResult.addShowCommand(getName());
		return configResult;
	}

	@Override
	public String getName()
	{
		return "remove-domain-log-config";
	}

	@Override
	public String[] getAliases()
	{
		return new String[]{"rmdomainlog", "rmdomainlogcon", "rmdomainlogconfig"};
	}

	public String getSimpleDescription()
	{
		return ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._514);
	}

	protected class RemoveDomainLogConfigOptionParser extends DynamicConfigurationOptionParser
	{
		/**
		 * Both flags start false and are set only by invoke; process reads the fields directly
		 * rather than through getters.
		 */
		protected boolean permission = false;
		protected boolean owner = false;

		protected RemoveDomainLogConfigOptionParser(CommandLine cli)
		{
			super(RemoveDomainLogConfigCommand.this, cli);
		}

		@Override
		public RemoveDomainLogConfigOptionParser invoke() throws CommandException
		{
			// Only the presence of each flag matters; any value given with it is ignored.
			if(cli.hasOption("perm"))
			{
				permission = true;
			}

			if(cli.hasOption("own"))
			{
				owner = true;
			}
			return this;
		}
	}
}
