/*
 * Sets the domain-level log permission and owner. The nested parser keeps the raw "perm" and "own"
 * values, with null meaning not given. process validates the permission string, refuses
 * permissions on Windows and writes the values into DomainType. With neither option it returns the
 * parent's showConfig view instead of a MODIFY result.
 */
package jeus.tool.console.command.configuration;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_DomainConfigurationCommands;
import jeus.tool.console.message.JeusMessage_ServerManagementCommands;
import jeus.util.OS;
import jeus.xml.binding.jeusDD.DomainType;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class SetDomainLogConfigCommand extends AbstractDomainLogCommand
{
	protected DynamicConfigurationOptionParser getOptionParser(CommandLine cli)
	{
		return new DomainLogConfigOptionParser(cli);
	}

	public Options getOptions()
	{
		return getOptions(true);
	}

	/**
	 * Accepts only strings whose positions follow the repeating r, w, x pattern, each position
	 * holding its letter or '-'.
	 */
	private boolean permissionStringValidation(String perm)
	{
		//length is 9
		if(perm.trim().length() != 9)
		{
			return false;
		}
		String checkString = "rwx";

		// i picks the letter to check and j visits positions i, i+3 and i+6. For "rw-r--r--": i=0
		// checks positions 0,3,6 (r,r,r), i=1 checks 1,4,7 (w,-,-), and i=2 checks 2,5,8 (all
		// '-'), so it passes. "rwxrwxrwz" fails at i=2, j=8.
		for(int i = 0; i < 3; i++)
		{
			for (int j = i; j < 9; j+=3)
			{
				//each position holds its own r, w or x letter, or '-'
				if(perm.charAt(j) != checkString.charAt(i) && perm.charAt(j) != '-')
				{
					return false;
				}
			}
		}
		return true;
	}

	protected ConfigurationResultWrapper process(DynamicConfigurationOptionParser optionParser, DomainType domainType) throws CommandException
	{
		DomainLogConfigOptionParser domainLogConfigOptionParser = (DomainLogConfigOptionParser) optionParser;

		ConfigurationResultWrapper configResult = new ConfigurationResultWrapper(this);

		String perm = domainLogConfigOptionParser.getPermission();
		String own = domainLogConfigOptionParser.getOwner();
		// without any option, this behaves like show-domain-log-config
		if(perm == null && own == null)
		{
			return showConfig(domainType);
		}

		// The format is checked before the platform, so on Windows a malformed string gets the
		// format message and a well-formed one gets the platform message.
		if(perm != null)
		{
			if(!permissionStringValidation(perm))
			{
				throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._516));
			}
			if(OS.isWindows())
			{
				throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._236));
			}
			domainType.setDomainLogPermission(perm);
		}

		// The owner is stored as given, with no validation.
		if(own != null)
		{
			domainType.setDomainLogChown(own);
		}
		configResult.setAction(Action.MODIFY);
		configResult.setConfigName(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._511,
				new Object[]{getDomainName()}));
		// Both the show command and this command are listed for display after the change.
		configResult.addShowCommand(new ShowDomainLogConfigCommand().getName());
		configResult.addShowCommand(getName());
		return configResult;
	}

	@Override
	public String getName()
	{
		return "set-domain-log-config";
	}

	@Override
	public String[] getAliases()
	{
		return new String[]{"setdomainlog", "setdomainlogcon", "setdomainlogconfig"};
	}

	public String getSimpleDescription()
	{
		// The description is built by joining two message-bundle strings; the show command uses
		// the same second string.
		return ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._513) + ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._515);
	}

	protected class DomainLogConfigOptionParser extends DynamicConfigurationOptionParser
	{
		protected String permission = null;
		protected String owner = null;

		protected DomainLogConfigOptionParser(CommandLine cli)
		{
			super(SetDomainLogConfigCommand.this, cli);
		}

		public String getPermission()
		{
			return permission;
		}

		public String getOwner()
		{
			return owner;
		}

		@Override
		public DomainLogConfigOptionParser invoke() throws CommandException
		{
			// Each value is read only when its flag is present, so an absent flag leaves the field
			// null and process treats it as not requested.
			if(cli.hasOption("perm"))
			{
				permission = cli.getOptionValue("perm");
			}

			if(cli.hasOption("own"))
			{
				owner = cli.getOptionValue("own");
			}

			return this;
		}
	}
}
