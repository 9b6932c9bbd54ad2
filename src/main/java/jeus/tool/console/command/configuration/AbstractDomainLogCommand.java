/*
 * Shared base for console commands about the domain log. It builds the command-line options for a
 * file permission and an owner, and renders the domain's current values of both as a SHOW result.
 */
package jeus.tool.console.command.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_CommandDisplayNames;
import jeus.tool.console.message.JeusMessage_DomainConfigurationCommands;
import jeus.xml.binding.jeusDD.DomainType;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public abstract class AbstractDomainLogCommand extends DynamicConfigurationCommand {
	protected static final String OPTION_NAME_PERM = "perm";
	protected static final String OPTION_NAME_PERM_L = "permission";
	
	protected static final String OPTION_NAME_OWN = "own";
	protected static final String OPTION_NAME_OWN_L = "owner";

	/**
	 * Commons CLI OptionBuilder keeps its settings in static fields until create() builds an
	 * option and clears them. Each option's withArgName, hasArg, withDescription and withLongOpt
	 * calls must therefore come directly before its own create. needArg decides whether
	 * -perm/--permission and -own/--owner take a value.
	 */
	public Options getOptions(boolean needArg) {
		Options options = new Options();

		OptionBuilder.withArgName(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._506));
		OptionBuilder.hasArg(needArg);
		OptionBuilder.withDescription(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._507));
		OptionBuilder.withLongOpt(OPTION_NAME_PERM_L);
		options.addOption(OptionBuilder.create(OPTION_NAME_PERM));

		OptionBuilder.withArgName(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._508));
		OptionBuilder.hasArg(needArg);
		OptionBuilder.withDescription(ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._509));
		OptionBuilder.withLongOpt(OPTION_NAME_OWN_L);
		options.addOption(OptionBuilder.create(OPTION_NAME_OWN));
		
		return options;
	}
	
	protected ConfigurationResultWrapper showConfig(DomainType domainType) {
		ConfigurationResultWrapper configResult = new ConfigurationResultWrapper(this, ConsoleMessageBundle.getMessage(JeusMessage_DomainConfigurationCommands._511, getDomainName()));
		configResult.setAction(Action.SHOW);
		// A LinkedHashMap keeps insertion order, so permission is always listed before owner; an
		// unset value shows as the literal text (not set) rather than null.
		Map<String, Object> configValues = new LinkedHashMap<>();
		configResult.setCurrentConfigs(configValues);
		
		configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._711), domainType.isSetDomainLogPermission() ? domainType.getDomainLogPermission() : "(not set)");
		configValues.put(ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._712), domainType.isSetDomainLogChown() ? domainType.getDomainLogChown() : "(not set)");
		
		return configResult;
	}

}
