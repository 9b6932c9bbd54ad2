/*
 * A read-only command that displays the domain-level log settings. It takes no options, its parser
 * reads nothing, and process passes the domain tree straight to the parent's showConfig.
 * SetDomainLogConfigCommand calls the same showConfig when given no options, and both it and
 * RemoveDomainLogConfigCommand create an instance of this class only to read its name for their
 * follow-up show commands.
 */
package jeus.tool.console.command.configuration;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_DomainConfigurationCommands;
import jeus.xml.binding.jeusDD.DomainType;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class ShowDomainLogConfigCommand extends AbstractDomainLogCommand
{
	public Options getOptions()
	{
		// A fresh, empty option set is returned each time, so this command declares no flags.
		return new Options();
	}

	protected DynamicConfigurationOptionParser getOptionParser(CommandLine cli)
	{
		return new ShowDomainLogConfigParser(cli);
	}

	protected ConfigurationResultWrapper process(DynamicConfigurationOptionParser optionParser, DomainType domainType) throws CommandException
	{
		return showConfig(domainType);
	}

	@Override
	public String getName()
	{
		return "show-domain-log-config";
	}

	@Override
	public String[] getAliases()
	{
		return new String[]{"showdomainlog", "showdomainlogcon", "showdomainlogconfig"};
	}

	public String getSimpleDescription()
	{
		return ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._512) + ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._515);
	}

	protected class ShowDomainLogConfigParser extends DynamicConfigurationOptionParser
	{
		protected ShowDomainLogConfigParser(CommandLine cli)
		{
			super(ShowDomainLogConfigCommand.this, cli);
		}

		/**
		 * There is nothing to parse, so invoke returns the parser unchanged and never reads cli.
		 */
		@Override
		public ShowDomainLogConfigParser invoke() throws CommandException
		{
			return this;
		}
	}
}
