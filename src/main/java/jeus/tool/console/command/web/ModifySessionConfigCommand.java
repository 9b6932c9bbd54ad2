/*
 * Implements the console command that edits session settings in the domain configuration. It picks
 * one of five targets from the command line: a cluster, the common cluster settings, a named
 * specific scope, a server's web engine, or the basic session-cluster settings. For clusters and
 * specific scopes, flag options can instead add or remove a session-cluster config or a specific
 * scope. Every change takes the exclusive lock through a ConfigurationManagerMBean, edits the
 * returned domain object, then calls saveDomainType and activate; a finally block cancels if the
 * lock is still held. Input values are type-checked and bad ones dropped, then the rest are
 * applied with before/after rows.
 */
package jeus.tool.console.command.web;

import static jeus.tool.console.message.JeusMessage_SessionCommands.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.server.service.internal.ConfigurationManagerMBean;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;
import jeus.tool.console.template.TableTemplate;
import jeus.util.server.JeusEnvironment;
import jeus.util.xml.XMLUtils;
import jeus.xml.binding.jeusDD.BackupLevelType;
import jeus.xml.binding.jeusDD.ClusterModeType;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.JeusLoginManagerType;
import jeus.xml.binding.jeusDD.PassivationTriggerType;
import jeus.xml.binding.jeusDD.PassivationType;
import jeus.xml.binding.jeusDD.SameSiteType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import jeus.xml.binding.jeusDD.SessionClusterType;
import jeus.xml.binding.jeusDD.SessionConfigType;
import jeus.xml.binding.jeusDD.SessionCookieConfigType;
import jeus.xml.binding.jeusDD.SessionFailOverType;
import jeus.xml.binding.jeusDD.SessionTrackingModeType;
import jeus.xml.binding.jeusDD.SpecificScopeClusterType;
import jeus.xml.binding.jeusDD.SpecificScopeClustersType;
import jeus.xml.binding.jeusDD.StickyModeType;
import jeus.xml.binding.jeusDD.WebContainerType;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * The inherited lists OPTIONS_BASIC, OPTIONS_SESSION_CONFIG and OPTIONS_CLUSTER_CONFIG, with their
 * short-name, description and argument-name maps, drive both option registration and the
 * collection of wanted values below. A key added to one of those lists is therefore registered and
 * collected here with no other change, but applying it still needs its own block in the matching
 * check-and-apply method.
 */
public class ModifySessionConfigCommand extends AbstractSessionConfigCommand {
	/**
	 * Short option names; run tests for the flags by these names, and commons-cli's hasOption
	 * matches either the short or the long name of a registered option.
	 */
	private static String OPTION_NAME_ADD_CONFIG = "add";
	private static String OPTION_NAME_ADD_SCOPE = "addScope";
	private static String OPTION_NAME_REMOVE_SCOPE = "removeScope";
	private static String OPTION_NAME_REMOVE_CONFIG = "remove";
	private static String OPTION_LONG_NAME_ADD_SCOPE = "add-specific-scope";
	private static String OPTION_LONG_NAME_REMOVE_SCOPE = "remove-specific-scope";

	private static String OPTION_LONG_NAME_ADD_CONFIG = "add-config";
	private static String OPTION_LONG_NAME_REMOVE_CONFIG = "remove-config";

	/**
	 * Descriptions are looked up once, when the class initializes; static initializers run in
	 * textual order, so these fields must stay above the static block that reads them.
	 */
	private static String OPTION_DES_ADD_CONFIG = getMessage(ModifySessionCommand_103094);

	private static String OPTION_DES_ADD_SCOPE = getMessage(ModifySessionCommand_103096);
	private static String OPTION_DES_REMOVE_SCOPE = getMessage(ModifySessionCommand_103097);

	private static String OPTION_DES_REMOVE_CONFIG = getMessage(ModifySessionCommand_103095);

	// add or remove
    protected final static Option OPTION_CLUSTER_ADD;
    /**
     * Built once in the static block and shared by every getOptions call; unlike the value options
     * they take no argument, so they act as plain flags.
     */
    protected final static Option OPTION_CLUSTER_ADD_SCOPE;
    protected final static Option OPTION_CLUSTER_REMOVE_SCOPE;
	protected final static Option OPTION_CLUSTER_REMOVE;
	static {
		// OptionBuilder keeps its settings in static state that create() consumes and resets, so
		// each option's withLongOpt and withDescription calls must come directly before its own
		// create call; interleaving the calls for two options would mix their settings.
		OptionBuilder.withLongOpt(OPTION_LONG_NAME_ADD_CONFIG);
		OptionBuilder.withDescription(OPTION_DES_ADD_CONFIG);
		OPTION_CLUSTER_ADD = OptionBuilder.create(OPTION_NAME_ADD_CONFIG);

		OptionBuilder.withLongOpt(OPTION_LONG_NAME_ADD_SCOPE);
		OptionBuilder.withDescription(OPTION_DES_ADD_SCOPE);
		OPTION_CLUSTER_ADD_SCOPE = OptionBuilder.create(OPTION_NAME_ADD_SCOPE);

		OptionBuilder.withLongOpt(OPTION_LONG_NAME_REMOVE_SCOPE);
		OptionBuilder.withDescription(OPTION_DES_REMOVE_SCOPE);
		OPTION_CLUSTER_REMOVE_SCOPE = OptionBuilder.create(OPTION_NAME_REMOVE_SCOPE);

		OptionBuilder.withLongOpt(OPTION_LONG_NAME_REMOVE_CONFIG);
		OptionBuilder.withDescription(OPTION_DES_REMOVE_CONFIG);
		OPTION_CLUSTER_REMOVE = OptionBuilder.create(OPTION_NAME_REMOVE_CONFIG);
	}

	/**
	 * Starts from the inherited options plus the inherited force option, then registers every
	 * basic, session and cluster value option whatever target the user picks; run relies on that,
	 * since an option can only be reported as ignored if the parser accepted it. The value options
	 * are created afresh on each call, while the four flags are the shared static instances.
	 */
	@Override
	public Options getOptions() {
		Options options = super.getOptions();
		options.addOption(OPTION_FORCE);
		
		// Each value option is keyed by its long name in the inherited maps: an entry such as
		// "timeout" gets its short name from shortOptionNameMap, its help text from
		// descriptionOptionMap and its argument label from parameterMap, and hasArg makes it take
		// one value.
		for (String targetOption : OPTIONS_BASIC) {
			OptionBuilder.withLongOpt(targetOption);
			OptionBuilder.withDescription(descriptionOptionMap.get(targetOption));
			OptionBuilder.withArgName(parameterMap.get(targetOption));
			OptionBuilder.hasArg();
			options.addOption(OptionBuilder.create(shortOptionNameMap.get(targetOption)));
		}
		
		for (String targetOption : OPTIONS_SESSION_CONFIG) {
			OptionBuilder.withLongOpt(targetOption);
			OptionBuilder.withDescription(descriptionOptionMap.get(targetOption));
			OptionBuilder.withArgName(parameterMap.get(targetOption));
			OptionBuilder.hasArg();
			options.addOption(OptionBuilder.create(shortOptionNameMap.get(targetOption)));
		}

		for (String targetOption : OPTIONS_CLUSTER_CONFIG) {
			OptionBuilder.withLongOpt(targetOption);
			OptionBuilder.withDescription(descriptionOptionMap.get(targetOption));
			OptionBuilder.withArgName(parameterMap.get(targetOption));
			OptionBuilder.hasArg();
			options.addOption(OptionBuilder.create(shortOptionNameMap.get(targetOption)));
		}
		
		options.addOption(OPTION_CLUSTER_ADD);
		options.addOption(OPTION_CLUSTER_ADD_SCOPE);
		options.addOption(OPTION_CLUSTER_REMOVE_SCOPE);
		options.addOption(OPTION_CLUSTER_REMOVE);
		return options;
	}

	// type: 1 = common, 2 = cluster, 3 = specific scope
	@Override
	public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
		// Chooses exactly one target, testing cluster, common, specific, server and basic in that
		// order, so if several are given only the first found is used. Within the cluster and
		// specific targets the add, addScope, removeScope and remove flags are likewise tested in
		// that order, and value options are applied only when none of those flags is present.
		Result result = new Result();
		result.setTemplate(TableTemplate.class.getName());
		List<TabularData> tables = new ArrayList<TabularData>();
		result.setData(tables);
		// Kept in a field because every helper below calls tryLockExclusive(forceLock) on its own.
		forceLock = isForceLock(cli);
		if (cli.hasOption("cluster")) {
			String clusterName = cli.getOptionValue("cluster");
			if (cli.hasOption(OPTION_NAME_ADD_CONFIG)) {
				addNewSessionClusterConfig(tables, clusterName, 2);
			} else if (cli.hasOption(OPTION_NAME_ADD_SCOPE)) {
				addNewSpecificScope(tables, clusterName, 2);
			} else if (cli.hasOption(OPTION_NAME_REMOVE_SCOPE)) {
				removeSpecificScope(tables, clusterName, 2);
			} else if (cli.hasOption(OPTION_NAME_REMOVE_CONFIG)) {
				tables.add(removeSessionClusterConfig(clusterName, 2));
			} else {
				// Session-config options do not apply to a cluster; they are collected only so
				// that any given ones can be listed in an ignored-options table ahead of the
				// cluster result.
				Map wantedSessionClusterConfigMap = getWantedSessionClusterConfiguration(cli);

				Map otherOptions = getWantedSessionConfiguration(cli);
				// The wanted maps hold only options that were present, so an empty value
				// collection means none of that set was given.
				if (!otherOptions.values().isEmpty()) {
					tables.add(getIgnoreOptionsTables(otherOptions));
				}
				modifySessionClusterConfiguration(tables, clusterName, wantedSessionClusterConfigMap,
						2);
			}
		} else if (cli.hasOption("common")) {

			Map wantedSessionClusterConfigMap = getWantedSessionClusterConfiguration(cli);
			Map otherOptions = getWantedSessionConfiguration(cli);
			if (!otherOptions.values().isEmpty()) {
				tables.add(getIgnoreOptionsTables(otherOptions));
			}
			// The common settings have no name, so null is passed as the target and also reaches
			// getSessionClusterConfigTabular.
			modifySessionClusterConfiguration(tables, null, wantedSessionClusterConfigMap, 1);
		} else if (cli.hasOption("specific")) {
			String specificScopeName =  cli.getOptionValue("specific");
			if (cli.hasOption(OPTION_NAME_ADD_CONFIG)) {
				addNewSessionClusterConfig(tables, specificScopeName, 3);
			} else if (cli.hasOption(OPTION_NAME_ADD_SCOPE)) {
				addNewSpecificScope(tables, specificScopeName, 3);
			} else if (cli.hasOption(OPTION_NAME_REMOVE_SCOPE)) {
				removeSpecificScope(tables, specificScopeName, 3);
			} else if (cli.hasOption(OPTION_NAME_REMOVE_CONFIG)) {
				tables.add(removeSessionClusterConfig(specificScopeName, 3));
			} else {
				Map wantedSessionClusterConfigMap = getWantedSessionClusterConfiguration(cli);
				Map otherOptions = getWantedSessionConfiguration(cli);
				if (!otherOptions.values().isEmpty()) {
					tables.add(getIgnoreOptionsTables(otherOptions));
				}
				modifySessionClusterConfiguration(tables, specificScopeName, wantedSessionClusterConfigMap,
						3);
			}
		} else if (cli.hasOption("server")) {
			// For a server the roles are reversed: session-config options are applied to that
			// server's web engine and any cluster options are reported as ignored.
			String optionTarget = cli.getOptionValue("server");
			Map wantedSessionConfigMap = getWantedSessionConfiguration(cli);
			Map otherOptions = getWantedSessionClusterConfiguration(cli);
			if (!otherOptions.values().isEmpty()) {
				tables.add(getIgnoreOptionsTables(otherOptions));
			}
			modifySessionConfiguration(tables, optionTarget, wantedSessionConfigMap);
		} else if (cli.hasOption("basic")) {
			// The basic path collects only the basic options; session or cluster options given
			// with it are neither applied nor reported.
			Map wantedSessionConfigMap = getWantedBasicConfigutaion(cli);
			modifyBasicConfiguration(tables, wantedSessionConfigMap);
		} else {
			// Without any target option the command fails, with a different message when the
			// current server runs in cloud mode.
			if (JeusEnvironment.currentServerContext().isCloudMode()) {
				throw new CommandException(ConsoleMessageBundle.getMessage(General_131));
			}
			throw new CommandException(ConsoleMessageBundle.getMessage(General_130));
		}
		return result;
	}
	
	/**
	 * Builds the table of options that were given but do not apply to the chosen target. It walks
	 * both option lists, cluster options first, so it works whichever map is passed; a Hashtable
	 * cannot hold null values, so a non-null get means the option was given. Cluster and session
	 * options use different messages, each naming the option.
	 */
	private TabularData getIgnoreOptionsTables(Map<String, String> otherOptions) {
		TabularData table = new TabularData();
		table.setTitle(getMessage(ShowSessionCommand_103212));
		table.setDisplayNames(DISPLAY_NAMES_ONLY_RESULT);
		for (String target : OPTIONS_CLUSTER_CONFIG) {
			if (otherOptions.get(target) != null) {
				table.addRow(new Object[] {getMessage(ShowSessionCommand_103213, target)});
			}
		}
		for (String target : OPTIONS_SESSION_CONFIG) {
			if (otherOptions.get(target) != null) {
				table.addRow(new Object[] {getMessage(ShowSessionCommand_103214, target)});
			}
		}
		return table;
	}

	/**
	 * Removes the session-cluster config from a cluster (type 2) or from a named specific scope
	 * (any other type; run passes only 2 or 3). The domain is saved and activated only when a
	 * config was actually removed; otherwise the table carries a not-found row and the finally
	 * block cancels the untouched edit. Run adds the returned table to its results.
	 */
	private TabularData removeSessionClusterConfig(String clusterName, int type) throws CommandException {
		TabularData table = new TabularData();
		boolean modify = false;
		// The lock is taken before the try, so the finally block only runs once a lock attempt has
		// returned; a failure here propagates straight to the caller.
		ConfigurationManagerMBean configMBean = tryLockExclusive(forceLock);
		try {
			DomainType currentDomainType = (DomainType) configMBean.getEditingDomainType();
			table.setDisplayNames(DISPLAY_NAMES_ONLY_RESULT);
			if (type == 2) {
				table.setTitle(getMessage(ShowSessionCommand_103304, clusterName));
				ClusterType serverClusterType = findClusterType(currentDomainType, clusterName);
				if (serverClusterType.isSetSessionClusterConfig()) {
					serverClusterType.setSessionClusterConfig(null);
					modify = true;
				} else {
					table.addRow(new Object[] { getMessage(ShowSessionCommand_103308) });
				}	
			} else {
				table.setTitle(getMessage(ShowSessionCommand_103306, clusterName));
				SessionClusterType sessionClusterType = currentDomainType.getSessionCluster();
				SpecificScopeClusterType specificSessionClusterType = null;
				if (sessionClusterType.isSetSpecificScopeClusters()) {
					SpecificScopeClustersType specificScopeClustersType = sessionClusterType.getSpecificScopeClusters();
					if (specificScopeClustersType.isSetSpecificScope()) {
						List<SpecificScopeClusterType> specificSessionClusterTypeList = specificScopeClustersType
								.getSpecificScope();
						// The scope is found by exact, case-sensitive name comparison and the
						// first match wins.
						for (SpecificScopeClusterType spClusterType : specificSessionClusterTypeList) {
							if (spClusterType.getName().equals(clusterName)) {
								specificSessionClusterType = spClusterType;
								break;
							}
						}
						// A missing scope and a scope without a config give the same not-found
						// message.
						if (specificSessionClusterType == null) {
							table.addRow(new Object[] { getMessage(ShowSessionCommand_103308) });
						} else {
							if (specificSessionClusterType.isSetSessionClusterConfig()) {
								specificSessionClusterType.setSessionClusterConfig(null);
								modify = true;
							} else {
								table.addRow(new Object[] { getMessage(ShowSessionCommand_103308) });
							}
						}
					}
				} else {
					table.addRow(new Object[] { getMessage(ShowSessionCommand_103308) });
				}

			}
			// Saving only on change keeps a request that found nothing to remove from activating
			// an unchanged domain.
			if (modify) {
				table.addRow(new Object[] { getMessage(ShowSessionCommand_103011) });
				configMBean.saveDomainType(currentDomainType, new ArrayList());
				configMBean.activate();
			}
		} catch (Throwable th) {
			// Every failure, including runtime errors, is passed to the inherited handleThrowable
			// instead of escaping directly.
			handleThrowable(th);
		} finally {
			// cancel runs only while this user still holds the lock, such as after an exception or
			// on a path that saved nothing, so the edit is released in those cases.
			if (configMBean.currentUserHasLock()) {
				configMBean.cancel();
			}
		}

		return table;
	}

	/**
	 * Attaches a fresh default config from createDefaultSessionClusterConfigType to a cluster
	 * (type 2) or a specific scope (type 3). An existing config is never overwritten; the user
	 * gets an already-exists row instead. For a specific scope that does not exist yet, the scope
	 * itself is created together with the config. Run ignores the returned table, since this
	 * method appends it to the list itself.
	 */
	private TabularData addNewSessionClusterConfig(List<TabularData> tabularDataList, 
			String clusterName, int type) throws CommandException {
		TabularData table = new TabularData();
		ConfigurationManagerMBean configMBean = tryLockExclusive(forceLock);
		boolean modify = false;
		try {
			DomainType currentDomainType = (DomainType) configMBean.getEditingDomainType();
			// The default config is built up front even when it ends up unused because one already
			// exists.
			SessionClusterConfigType sessionClusterConfigType = createDefaultSessionClusterConfigType();

			table.setDisplayNames(DISPLAY_NAMES_ONLY_RESULT);
			if(type == 2){
				table.setTitle(getMessage(ShowSessionCommand_103303, clusterName));
				ClusterType serverClusterType = findClusterType(currentDomainType, clusterName);
				if (serverClusterType.isSetSessionClusterConfig()) {
					table.addRow(new Object[] { getMessage(ShowSessionCommand_103307) });
					tabularDataList.add(table);
				} else {
					serverClusterType.setSessionClusterConfig(sessionClusterConfigType);
					modify = true;
				}
			} else {
				table.setTitle(getMessage(ShowSessionCommand_103305, clusterName));
				SessionClusterType sessionClusterType = currentDomainType.getSessionCluster();
				SpecificScopeClusterType specificSessionClusterType = null;
				// When the scope container exists and already holds scopes, the named scope is
				// looked up and, if absent, appended with the new config. For example, adding
				// config for "s2" while only "s1" exists appends a scope named "s2" carrying the
				// default config.
				if (sessionClusterType.isSetSpecificScopeClusters()
						&& sessionClusterType.getSpecificScopeClusters().isSetSpecificScope()) {
					SpecificScopeClustersType specificScopeClustersType = sessionClusterType.getSpecificScopeClusters();
					if (specificScopeClustersType.isSetSpecificScope()) {
						List<SpecificScopeClusterType> specificSessionClusterTypeList = specificScopeClustersType
								.getSpecificScope();
						for (SpecificScopeClusterType spClusterType : specificSessionClusterTypeList) {
							if (spClusterType.getName().equals(clusterName)) {
								specificSessionClusterType = spClusterType;
								break;
							}
						}
						if (specificSessionClusterType == null) {
							specificSessionClusterType = new SpecificScopeClusterType();
							specificSessionClusterType.setName(clusterName);
							specificSessionClusterType.setSessionClusterConfig(sessionClusterConfigType);
							specificSessionClusterTypeList.add(specificSessionClusterType);
							modify = true;
						} else {
							if (specificSessionClusterType.isSetSessionClusterConfig()) {
								table.addRow(new Object[] { getMessage(ShowSessionCommand_103307) });
								tabularDataList.add(table);
							} else {
								specificSessionClusterType.setSessionClusterConfig(sessionClusterConfigType);
								modify = true;
							}
						}
					}
				} else {
					// With no specific scope yet, a new container, the scope and its config are all
					// created in one step.
					SpecificScopeClustersType specificScopeClustersType = new SpecificScopeClustersType();
					sessionClusterType.setSpecificScopeClusters(specificScopeClustersType);
					specificSessionClusterType = new SpecificScopeClusterType();
					specificSessionClusterType.setName(clusterName);
					specificSessionClusterType.setSessionClusterConfig(sessionClusterConfigType);
					specificScopeClustersType.getSpecificScope().add(specificSessionClusterType);
					modify = true;
				}
			}
			if (modify) {
				// The success row is added before saving, but the table is appended to the list
				// only after activate returns, so a failed save shows no success table.
				table.addRow(new Object[] { getMessage(ShowSessionCommand_103010) });
				configMBean.saveDomainType(currentDomainType);
				configMBean.activate();
				tabularDataList.add(table);
				// The config table is read after activation, so it shows the values as they now
				// stand.
				tabularDataList.add(getSessionClusterConfigTabular(clusterName, type));
			}
		} catch (Throwable th) {
			handleThrowable(th);
		} finally {
			if (configMBean.currentUserHasLock()) {
				configMBean.cancel();
			}
		}
		return table;

	}

	/**
	 * Creates an empty specific scope, a name with no session-cluster config, in the domain's
	 * session-cluster settings; a config can be attached afterwards with the add flag. Clusters
	 * cannot receive scopes, so type 2 only produces an explanatory row, though the lock is still
	 * taken and then released by cancel. A scope name already present yields an exists row and no
	 * change.
	 */
	private void addNewSpecificScope(List<TabularData> tabularDataList, String clusterName, int type) throws CommandException {
		TabularData thisResult = new TabularData();
		ConfigurationManagerMBean configMBean = tryLockExclusive(forceLock);
		boolean modify = false;
		try {
			DomainType currentDomainType = (DomainType) configMBean.getEditingDomainType();
			thisResult.setDisplayNames(DISPLAY_NAMES_ONLY_RESULT);
			if(type==2){
				thisResult.setTitle(getMessage(ShowSessionCommand_103312, clusterName));
				thisResult.addRow(new Object[] { getMessage(ShowSessionCommand_103313) });
				tabularDataList.add(thisResult);
			} else {
				thisResult.setTitle(getMessage(ShowSessionCommand_103312, clusterName));
				SessionClusterType sessionClusterType = currentDomainType.getSessionCluster();
				SpecificScopeClusterType specificSessionClusterType = null;
				if (sessionClusterType.isSetSpecificScopeClusters()
						&& sessionClusterType.getSpecificScopeClusters().isSetSpecificScope()) {
					SpecificScopeClustersType specificScopeClustersType = sessionClusterType.getSpecificScopeClusters();
					if (specificScopeClustersType.isSetSpecificScope()) {
						List<SpecificScopeClusterType> specificSessionClusterTypeList = specificScopeClustersType
								.getSpecificScope();
						for (SpecificScopeClusterType spClusterType : specificSessionClusterTypeList) {
							if (spClusterType.getName().equals(clusterName)) {
								specificSessionClusterType = spClusterType;
								break;
							}
						}
						if (specificSessionClusterType != null) {
							thisResult.addRow(new Object[] { getMessage(ShowSessionCommand_103314) });
							tabularDataList.add(thisResult);
						} else {
							specificSessionClusterType = new SpecificScopeClusterType();
							specificSessionClusterType.setName(clusterName);
							specificSessionClusterTypeList.add(specificSessionClusterType);
							modify = true;
						}
					}
				} else {
					// With no container, or a container with no scopes, a new container replaces
					// it and receives the single new scope.
					SpecificScopeClustersType specificScopeClustersType = new SpecificScopeClustersType();
					sessionClusterType.setSpecificScopeClusters(specificScopeClustersType);
					specificSessionClusterType = new SpecificScopeClusterType();
					specificSessionClusterType.setName(clusterName);
					specificScopeClustersType.getSpecificScope().add(specificSessionClusterType);
					modify = true;
				}

				if (modify) {
					// After activation both this table and the new scope's config table are
					// appended; the scope carries no config yet at this point.
					thisResult.addRow(new Object[] { getMessage(ShowSessionCommand_103019) });
					thisResult.setFooter(getMessage(ShowSessionCommand_103012));
					configMBean.saveDomainType(currentDomainType);
					configMBean.activate();
					tabularDataList.add(thisResult);
					tabularDataList.add(getSessionClusterConfigTabular(clusterName, type));
				}
			}
		} catch (Throwable th) {
			handleThrowable(th);
		} finally {
			if (configMBean.currentUserHasLock()) {
				configMBean.cancel();
			}
		}

	}
	
	/**
	 * Deletes a named specific scope together with whatever config it holds. As when adding, type
	 * 2 is refused with an explanatory row. A name that is not found, or a domain with no scope
	 * container, produces a not-found row naming the scope.
	 */
	private void removeSpecificScope(List<TabularData> tabularDataList, String clusterName, int type) throws CommandException {
		TabularData thisResult = new TabularData();
		ConfigurationManagerMBean configMBean = tryLockExclusive(forceLock);
		boolean modify = false;
		try {
			DomainType currentDomainType = (DomainType) configMBean.getEditingDomainType();
			thisResult.setDisplayNames(DISPLAY_NAMES_ONLY_RESULT);
			if(type==2){
				thisResult.setTitle(getMessage(ShowSessionCommand_103412, clusterName));
				thisResult.addRow(new Object[] { getMessage(ShowSessionCommand_103313) });
				tabularDataList.add(thisResult);
			} else {
				thisResult.setTitle(getMessage(ShowSessionCommand_103412, clusterName));
				SessionClusterType sessionClusterType = currentDomainType.getSessionCluster();
				SpecificScopeClusterType specificSessionClusterType = null;
				if (sessionClusterType.isSetSpecificScopeClusters()) {
					SpecificScopeClustersType specificScopeClustersType = sessionClusterType.getSpecificScopeClusters();
					if (specificScopeClustersType.isSetSpecificScope()) {
						List<SpecificScopeClusterType> specificSessionClusterTypeList = specificScopeClustersType
								.getSpecificScope();
						for (SpecificScopeClusterType spClusterType : specificSessionClusterTypeList) {
							if (spClusterType.getName().equals(clusterName)) {
								specificSessionClusterType = spClusterType;
								break;
							}
						}
						if (specificSessionClusterType == null) {
							thisResult.addRow(new Object[] { getMessage(ShowSessionCommand_103414,clusterName) });
							tabularDataList.add(thisResult);
						} else {
							// Removal targets the element found above, the first one with that
							// name.
							specificSessionClusterTypeList.remove(specificSessionClusterType);
							// An empty container is dropped, so domain.xml keeps no empty element.
							if (specificSessionClusterTypeList.isEmpty()) {
								sessionClusterType.setSpecificScopeClusters(null);
							}
							modify = true;
						}
					}
				} else {
					thisResult.addRow(new Object[] { getMessage(ShowSessionCommand_103414,clusterName) });
					tabularDataList.add(thisResult);
				}

				if (modify) {
					// The same message fills both the row and the footer.
					thisResult.addRow(new Object[] { getMessage(ShowSessionCommand_103415) });
					thisResult.setFooter(getMessage(ShowSessionCommand_103415));
					configMBean.saveDomainType(currentDomainType);
					configMBean.activate();
					tabularDataList.add(thisResult);
				}
			}
		} catch (Throwable th) {
			handleThrowable(th);
		} finally {
			if (configMBean.currentUserHasLock()) {
				configMBean.cancel();
			}
		}

	}
	
	/**
	 * Applies cluster value options to the session-cluster config of a cluster (type 2), the
	 * common settings (type 1) or a specific scope (type 3). With no options given it takes no
	 * lock and just shows the current config. Otherwise it locks, finds the target's existing
	 * config, validates and applies through checkAndApplySessionClusterConfiguration, saves,
	 * activates and appends the refreshed config table. A target with no config gets a single
	 * message row and nothing is applied; configs are never created here.
	 */
	private TabularData modifySessionClusterConfiguration(List<TabularData> tabularDataList, String targetCluster,
														  Map<String, String> wantedClusterConfiguration, int type) throws CommandException {
		TabularData tabularData = new TabularData();
		try {
			// Only the cluster and specific-scope titles include the target name.
			if (type == 2) {
				tabularData.setTitle(getMessage(ShowSessionCommand_103208, targetCluster));
			} else if (type == 1) {
				tabularData.setTitle(getMessage(ShowSessionCommand_103209));
			} else {
				tabularData.setTitle(getMessage(ShowSessionCommand_103210, targetCluster));
			}

			if (wantedClusterConfiguration.values().isEmpty()) {
				tabularData.setDisplayNames(DISPLAY_NAMES_ONLY_RESULT);
				tabularData.addRow(new Object[] { getMessage(ShowSessionCommand_103204) });
				tabularDataList.add(tabularData);
				tabularDataList.add(getSessionClusterConfigTabular(targetCluster, type));
				return tabularData;
			}
			// Here the lock is taken inside the outer try, so a lock failure also reaches
			// handleThrowable, and the inner finally releases the lock on any failure after it.
			ConfigurationManagerMBean configMBean = tryLockExclusive(forceLock);
			try {
				// This path reads the domain through getXmlDomainType where the other paths use
				// getEditingDomainType; the same object is then passed to saveDomainType.
				DomainType currentDomainType = (DomainType) configMBean.getXmlDomainType();
				SessionClusterType sessionClusterType = currentDomainType.getSessionCluster();
				SessionClusterConfigType sessionClusterConfigType = null;
				if (type == 2) {
					ClusterType serverClusterType = findClusterType(currentDomainType, targetCluster);
					if (serverClusterType.isSetSessionClusterConfig()) {
						sessionClusterConfigType = serverClusterType.getSessionClusterConfig();
					}
				} else {
					if (type == 3) {
						SpecificScopeClusterType specificSessionClusterType = null;
						if (sessionClusterType.isSetSpecificScopeClusters()) {
							List<SpecificScopeClusterType> list = sessionClusterType.getSpecificScopeClusters()
									.getSpecificScope();
							// There is no break here, so if two scopes share the name the last one
							// wins, whereas the add and remove helpers take the first.
							for (SpecificScopeClusterType config : list) {
								if (config.getName().equals(targetCluster)) {
									specificSessionClusterType = config;
								}
							}
						}
						if (specificSessionClusterType != null
								&& specificSessionClusterType.isSetSessionClusterConfig()) {
							sessionClusterConfigType = specificSessionClusterType.getSessionClusterConfig();
						}
					} else {
						sessionClusterConfigType = sessionClusterType.getCommonClusterConfig();
					}
				}
				// Before/after columns are used only when there is a config to change.
				if (sessionClusterConfigType != null) {
					tabularData.setDisplayNames(DISPLAY_NAMES_BEFORE_AFTER);
					tabularData.setFooter(getMessage(ShowSessionCommand_103012));
					checkAndApplySessionClusterConfiguration(tabularData, sessionClusterConfigType,
							wantedClusterConfiguration);
				} else {
					tabularData.setDisplayNames(DISPLAY_NAMES_ONLY_RESULT);
					tabularData.addRow(new Object[] { getMessage(ShowSessionCommand_103204) });
				}
				tabularDataList.add(tabularData);

				configMBean.saveDomainType(currentDomainType, new ArrayList());
				configMBean.activate();
				tabularDataList.add(getSessionClusterConfigTabular(targetCluster, type));
			} finally {
				if (configMBean.currentUserHasLock()) {
					configMBean.cancel();
				}
			}

		} catch (Throwable t) {
			handleThrowable(t);
		}
		return tabularData;
	}

	/**
	 * Appends a three-column row of option name, old value and new value (or an error message),
	 * matching the before/after display names.
	 */
	private void addRow(TabularData table, String target, Object before, Object after) {
		table.addRow(new Object[] { target, before, after });
	}

	/**
	 * Applies the basic options that checkAndApplyBasicConfiguration handles (cluster mode,
	 * session provider, DAS exclusion, sticky encoding) to the domain's session-cluster element.
	 * With none given it takes no lock and shows the current basic settings. Otherwise the result
	 * table is added to the list before the lock is taken, so the rows filled in later still
	 * appear above the refreshed basic settings table.
	 */
	private void modifyBasicConfiguration(List<TabularData> tables, Map<String, String> wantedBasicConfiguration)
			throws CommandException {
		TabularData modifyResultTabularData = new TabularData();
		modifyResultTabularData.setTitle(getMessage(ShowSessionCommand_103302));

		if (wantedBasicConfiguration.values().isEmpty()) {
			modifyResultTabularData.setDisplayNames(DISPLAY_NAMES_ONLY_RESULT);
			modifyResultTabularData.addRow(new Object[] { getMessage(ShowSessionCommand_103204) });
			tables.add(modifyResultTabularData);
			tables.add(getBasicOptionCommandResult());
			return;
		}
		tables.add(modifyResultTabularData);
		ConfigurationManagerMBean configMBean = tryLockExclusive(forceLock);
		try {
			DomainType currentDomainType = (DomainType) configMBean.getEditingDomainType();
			SessionClusterType sessionClusterType = currentDomainType.getSessionCluster();
			modifyResultTabularData.setDisplayNames(DISPLAY_NAMES_BEFORE_AFTER);
			modifyResultTabularData.setFooter(getMessage(ShowSessionCommand_103012));
			checkAndApplyBasicConfiguration(modifyResultTabularData, sessionClusterType, wantedBasicConfiguration);
			configMBean.saveDomainType(currentDomainType);
			configMBean.activate();
			tables.add(getBasicOptionCommandResult());
		} catch (Throwable th) {
			handleThrowable(th);
		} finally {
			if (configMBean.currentUserHasLock()) {
				configMBean.cancel();
			}
		}
	}

	/**
	 * Applies session-config options to the web engine of one server. Unlike the cluster paths it
	 * takes the lock and saves even when no options were given. Missing session-config,
	 * tracking-mode and session-cookie elements are attached first; options are then type-checked
	 * and bad ones dropped, each remaining option is range-checked and applied with a before/after
	 * row, a status table of the resulting values is appended, and the domain is saved and
	 * activated.
	 */
	private void modifySessionConfiguration(List<TabularData> tables,
			String targetServer, Map<String, String> wantedSessionConfigMap)
			throws CommandException {
		TabularData modifyResultTabularData = new TabularData();
		modifyResultTabularData.setTitle(getMessage(
				ShowSessionCommand_103203, targetServer));
		// With no options the table gets a single message row; it is still added to the list and
		// the steps below still run.
		if (wantedSessionConfigMap.values().isEmpty()) {
			modifyResultTabularData.setDisplayNames(DISPLAY_NAMES_ONLY_RESULT);
			modifyResultTabularData.addRow(new Object[] { getMessage(ShowSessionCommand_103204) });
		} else {
			modifyResultTabularData.setDisplayNames(DISPLAY_NAMES_BEFORE_AFTER);
			modifyResultTabularData.setFooter(getMessage(ShowSessionCommand_103012));
		}
		tables.add(modifyResultTabularData);
		ConfigurationManagerMBean configMBean = tryLockExclusive(forceLock);
		try {
			DomainType currentDomainType = (DomainType) configMBean.getEditingDomainType();
			ServerType targetServerType = findServerType(currentDomainType,
					targetServer);
			WebContainerType webEngine = targetServerType.getWebEngine();
			SessionConfigType sessionConfigType;
			// These elements are attached before validation because checkingSessionConfiguration
			// reads the tracking-mode flags and the cookie element to fill the before column of
			// rejected options.
			if (webEngine.isSetSessionConfig()) {
				sessionConfigType = webEngine.getSessionConfig();
			} else {
				sessionConfigType = new SessionConfigType();
				webEngine.setSessionConfig(sessionConfigType);
			}

			SessionTrackingModeType trackingModeType;
			if (sessionConfigType.isSetTrackingMode()) {
				trackingModeType = sessionConfigType.getTrackingMode();
			} else {
				trackingModeType = new SessionTrackingModeType();
				sessionConfigType.setTrackingMode(trackingModeType);
			}

			SessionCookieConfigType cookieConfigType;
			if (sessionConfigType.isSetSessionCookie()) {
				cookieConfigType = sessionConfigType.getSessionCookie();
			} else {
				cookieConfigType = new SessionCookieConfigType();
				sessionConfigType.setSessionCookie(cookieConfigType);
			}
			// Options that fail the type check are removed from the map there, so the
			// Integer.valueOf calls below only see parsable text.
			checkingSessionConfiguration(modifyResultTabularData, sessionConfigType, wantedSessionConfigMap);


			// Timeout accepts -1 or any positive number: "30" and "-1" are stored, while "0" or
			// "-5" leave the value unchanged and show an invalid-value row.
			String value = wantedSessionConfigMap.get("timeout");
			if (value != null){
				int intValue = Integer.valueOf(value);
				if (intValue <= 0 && intValue != -1) {
					modifyResultTabularData.addRow(new Object[] { "timeout",
							sessionConfigType.getTimeout() + " " + getMessage(General_27),
							getMessage(ShowSessionCommand_103205, value) });
				} else {
					modifyResultTabularData.addRow(new Object[] { "timeout",
							sessionConfigType.getTimeout() + " " + getMessage(General_27),
							Integer.valueOf(value) + " " + getMessage(General_27) });
					sessionConfigType.setTimeout(intValue);
				}
			}

			value = wantedSessionConfigMap.get("max-session-count");
			if (value != null) {
				int intValue = Integer.valueOf(value);
				if (intValue <= 0 && intValue != -1) {
					modifyResultTabularData.addRow(new Object[] { "max-session-count",
							sessionConfigType.getMaxSessionCount(),
							getMessage(ShowSessionCommand_103205, value) });
				} else {
					modifyResultTabularData.addRow(new Object[] { "max-session-count",
							sessionConfigType.getMaxSessionCount(),
							Integer.valueOf(value) });
					sessionConfigType.setMaxSessionCount(Integer.valueOf(value));
				}
			}

			// Only "true" or "false" reach here after the check, and Boolean.valueOf maps them
			// regardless of case.
			value = wantedSessionConfigMap.get("shared");
			if (value != null) {
				modifyResultTabularData.addRow(new Object[] { "shared",
						sessionConfigType.getShared(), Boolean.valueOf(value) });
				sessionConfigType.setShared(Boolean.valueOf(value));
			}

			value = wantedSessionConfigMap.get("reload-persistent");
			if (value != null) {
				modifyResultTabularData.addRow(new Object[] {
						"reload-persistent",
						sessionConfigType.getReloadPersistent(),
						Boolean.valueOf(value) });
				sessionConfigType.setReloadPersistent(Boolean.valueOf(value));
			}

			value = wantedSessionConfigMap.get("tracking-mode.cookie");
			if (value != null) {
				modifyResultTabularData.addRow(new Object[] {
						"tracking-mode.cookie", trackingModeType.getCookie(),
						Boolean.valueOf(value) });
				trackingModeType.setCookie(Boolean.valueOf(value));
			}

			value = wantedSessionConfigMap.get("tracking-mode.url");
			if (value != null) {
				modifyResultTabularData.addRow(new Object[] {
						"tracking-mode.url", trackingModeType.getUrl(),
						Boolean.valueOf(value) });
				trackingModeType.setUrl(Boolean.valueOf(value));
			}

			value = wantedSessionConfigMap.get("tracking-mode.ssl");
			if (value != null) {
				modifyResultTabularData.addRow(new Object[] {
						"tracking-mode.ssl", trackingModeType.getSsl(),
						Boolean.valueOf(value) });
				trackingModeType.setSsl(Boolean.valueOf(value));
			}

			// "unset" and "default" both restore the default that XMLUtils.getDefaultValue reports
			// for the cookieName field, rather than clearing it.
			value = wantedSessionConfigMap.get("session-cookie.cookie-name");
			if (value != null) {
				if (value.equalsIgnoreCase("unset")
						|| value.equalsIgnoreCase("default")) {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.cookie-name",
							cookieConfigType.getCookieName(),
							XMLUtils.getDefaultValue(SessionCookieConfigType.class,"cookieName", String.class) });
					cookieConfigType.setCookieName((String)XMLUtils.getDefaultValue(SessionCookieConfigType.class,"cookieName", String.class));
				} else {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.cookie-name",
							cookieConfigType.getCookieName(), value });
					cookieConfigType.setCookieName(value);
				}
			}

			value = wantedSessionConfigMap
					.get("session-cookie.url-cookie-name");
			if (value != null) {
				if (value.equalsIgnoreCase("unset")
						|| value.equalsIgnoreCase("default")) {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.url-cookie-name",
							cookieConfigType.getUrlCookieName(),
							XMLUtils.getDefaultValue(SessionCookieConfigType.class,"urlCookieName", String.class) });
					cookieConfigType.setUrlCookieName((String)XMLUtils.getDefaultValue(SessionCookieConfigType.class,"urlCookieName", String.class));
				} else {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.url-cookie-name",
							cookieConfigType.getUrlCookieName(), value });
					cookieConfigType.setUrlCookieName(value);
				}

			}

			// Only cookie versions 0 and 1 are accepted; "2" is shown as invalid and the stored
			// version is kept.
			value = wantedSessionConfigMap.get("session-cookie.version");
			if (value != null) {
				int intValue = Integer.valueOf(value);
				if (intValue == 1 || intValue == 0) {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.version",
							cookieConfigType.getVersion(),
							Integer.valueOf(intValue) });
					cookieConfigType.setVersion(intValue);
				} else {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.version",
							cookieConfigType.getVersion(),
							getMessage(ShowSessionCommand_103205, value) });
				}
			}

			// For the domain, only "unset" clears the value, stored as null and shown as an empty
			// after value; "default" is taken literally.
			value = wantedSessionConfigMap.get("session-cookie.domain");
			if (value != null) {
				if (value.equalsIgnoreCase("unset")) {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.domain",
							cookieConfigType.getDomain(), "" });
					cookieConfigType.setDomain(null);
				} else {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.domain",
							cookieConfigType.getDomain(), value });
					cookieConfigType.setDomain(value);
				}
			}

			value = wantedSessionConfigMap.get("session-cookie.path");
			if (value != null) {
				if (value.equalsIgnoreCase("unset")) {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.path",
							cookieConfigType.getPath(), "" });
					cookieConfigType.setPath(null);
				} else {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.path", cookieConfigType.getPath(),
							value });
					cookieConfigType.setPath(value);
				}
			}

			// Same rule as timeout: any positive number or -1.
			value = wantedSessionConfigMap.get("session-cookie.max-age");
			if (value != null) {
				int intValue = Integer.valueOf(value);
				if (intValue <= 0 && intValue != -1) {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.max-age",
							cookieConfigType.getMaxAge(),
							getMessage(ShowSessionCommand_103205, value) });
				} else {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.max-age",
							cookieConfigType.getMaxAge(), Integer.valueOf(intValue) });
					cookieConfigType.setMaxAge(intValue);
				}
			}

			value = wantedSessionConfigMap.get("session-cookie.secure");
			if (value != null) {
				modifyResultTabularData.addRow(new Object[] {
						"session-cookie.secure", cookieConfigType.getSecure(),
						Boolean.valueOf(value) });
				cookieConfigType.setSecure(Boolean.valueOf(value));
			}

			value = wantedSessionConfigMap.get("session-cookie.http-only");
			if (value != null) {
				modifyResultTabularData.addRow(new Object[] {
						"session-cookie.http-only",
						cookieConfigType.getHttpOnly(), Boolean.valueOf(value) });
				cookieConfigType.setHttpOnly(Boolean.valueOf(value));
			}

			// The current value is shown as an empty string when no same-site value is set.
			value = wantedSessionConfigMap.get("session-cookie.same-site");
			if (value != null) {
				String before = "";
				if (cookieConfigType.getSameSite() != null){
					before = cookieConfigType.getSameSite().value();
				}

				try {
					// The input is recased to a leading capital followed by lower case, so "lax"
					// and "LAX" both become "Lax" before SameSiteType.fromValue; a name it does
					// not know throws IllegalArgumentException, caught here to give an
					// invalid-value row instead of failing the command.
					String valueFormat = value.substring(0,1).toUpperCase() + value.substring(1).toLowerCase();
					SameSiteType samesite = SameSiteType.fromValue(valueFormat);
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.same-site", before, valueFormat });
					cookieConfigType.setSameSite(samesite);
				} catch (IllegalArgumentException e) {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.same-site", before, getMessage(ShowSessionCommand_103221, value) });
				}
			}

			// The comment is set only when the cookie version is 1. Because version is applied
			// earlier in this method, giving version 1 and a comment in one command works, while a
			// comment against a stored version 0 gets a rejection row.
			value = wantedSessionConfigMap.get("session-cookie.comment");
			if (value != null) {
				if (cookieConfigType.getVersion() == 1) {
					if (value.equalsIgnoreCase("unset")) {
						modifyResultTabularData.addRow(new Object[] {
								"session-cookie.comment",
								cookieConfigType.getComment(), "" });
						cookieConfigType.setComment(null);
					} else {
						modifyResultTabularData.addRow(new Object[] {
								"session-cookie.comment",
								cookieConfigType.getComment(), value });
						cookieConfigType.setComment(value);
					}
				} else {
					modifyResultTabularData.addRow(new Object[] {
							"session-cookie.comment",
							cookieConfigType.getComment(),
							getMessage(ShowSessionCommand_103206) });
				}
			}
			// The status table reflects the in-memory values and is appended before save and
			// activate.
			getSessionConfigStatus(tables, sessionConfigType);
			configMBean.saveDomainType(currentDomainType, new ArrayList());
			configMBean.activate();
		} catch (Throwable th) {
			handleThrowable(th);
		} finally {
			if (configMBean.currentUserHasLock()) {
				configMBean.cancel();
			}
		}
	}
	

	/**
	 * Appends a table listing each session-config value alongside its default, filled by the
	 * inherited addSessionConfigToTabularData.
	 */
	protected void getSessionConfigStatus(List<TabularData> tables,
			SessionConfigType sessionConfigType) throws CommandException {
		TabularData table = new TabularData();
		table.setDisplayNames(DISPLAY_NAMES_VALUE_AND_DEFAULT);
		table.setFooter(getMessage(ShowSessionCommand_103005));
		addSessionConfigToTabularData(sessionConfigType, table);
		tables.add(table);
	}

	/**
	 * Checking all the inputs and remove typo (or invalid) values from input map
	 */
	private void checkAndApplyBasicConfiguration(TabularData tabularData,
			SessionClusterType sessionClusterType, Map<String, String> inputConfiguration) {
		// Each check-failure row shows the current value and a message with the rejected input,
		// which inputConfiguration.remove both returns and drops from the map. For example
		// cluster-mode "DOMAIN WIDE" contains a space, so the String check throws, the row is
		// added and the apply step below never sees it.
		try {
			checkValue(inputConfiguration.get("cluster-mode"), String.class);

		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "cluster-mode",
					sessionClusterType.getClusterMode(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("cluster-mode"))});
		}

		try {
			checkValue(inputConfiguration.get("session-provider"), String.class);

		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "session-provider",
					sessionClusterType.getSessionManagerProvider(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("session-provider")) });
		}

		try {
			checkValue(inputConfiguration.get("exclusive-das"), Boolean.class);

		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "exclusive-das",
					sessionClusterType.getExcludeDasInCluster(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("exclusive-das")) });
		}

		// Only DOMAIN_WIDE and DEFAULT are accepted, in any case; the uppercased text must equal a
		// ClusterModeType constant name for valueOf to find it.
		String value = inputConfiguration.get("cluster-mode");
		if (value != null) {
			if (value.equalsIgnoreCase("DOMAIN_WIDE") || value.equalsIgnoreCase("DEFAULT")) {
				tabularData.addRow(new Object[] { "cluster-mode",
						sessionClusterType.getClusterMode().value(), value });
				ClusterModeType modeType = ClusterModeType.valueOf(value
						.toUpperCase());
				sessionClusterType.setClusterMode(modeType);
			} else {
				addRow(tabularData, "cluster-mode", sessionClusterType
						.getClusterMode().value(),
						getMessage(ShowSessionCommand_103205, value));
			}
		}

		// Any space-free text is accepted as the provider; no list of known providers is
		// consulted.
		value = inputConfiguration.get("session-provider");
		if (value != null) {
			tabularData.addRow(new Object[] { "session-provider",
					sessionClusterType.getSessionManagerProvider(), value });
			sessionClusterType.setSessionManagerProvider(value);
		}

		value = inputConfiguration.get("exclusive-das");
		if (value != null) {
			// Boolean.valueOf yields true only for "true" in any case; the earlier check has
			// already removed anything other than true or false.
			boolean boolValue = Boolean.valueOf(value);
			tabularData.addRow(new Object[] { "exclusive-das",
					sessionClusterType.getExcludeDasInCluster(), boolValue });
			sessionClusterType.setExcludeDasInCluster(boolValue);
		}

		
		
		// Sticky encoding has no type check above; its three accepted names are matched
		// case-insensitively and uppercased, so "base64" is stored through
		// StickyModeType.fromValue("BASE64").
		value = inputConfiguration.get("sticky-encoding");
		if (value != null) {
			if ("BASE64".equalsIgnoreCase(value) || "BASE64_WITHOUT_PADDING".equalsIgnoreCase(value) || "RAW".equalsIgnoreCase(value)) {
				tabularData.addRow(new Object[] { "sticky-encoding",
						sessionClusterType.getStickyEncodingRule().value(),
						value.toUpperCase()
				});
				sessionClusterType.setStickyEncodingRule(StickyModeType.fromValue(value.toUpperCase()));
			}else{
				addRow(tabularData, "sticky-encoding",
						sessionClusterType.getStickyEncodingRule().value(),
						getMessage(ShowSessionCommand_103205, value));
			}
		}
	
	}

	/**
	 * Checking all the inputs and remove typo (or invalid) values from input map
	 */
	private void checkAndApplySessionClusterConfiguration(TabularData tabularData,
			SessionClusterConfigType sessionClusterConfigType, Map<String, String> inputConfiguration) {
		// The login-manager, passivation and trigger elements are attached when missing, before
		// any option is checked, because both the rejection rows and the apply steps read their
		// current values; they become part of the saved config even when no related option was
		// given.
		JeusLoginManagerType loginManagerType;
		if (sessionClusterConfigType.isSetJeusLoginManager()) {
			loginManagerType = sessionClusterConfigType.getJeusLoginManager();
		} else {
			loginManagerType = new JeusLoginManagerType();
			sessionClusterConfigType.setJeusLoginManager(loginManagerType);
		}
		PassivationType passivationType;
		PassivationTriggerType passivationTriggerType;
		if (sessionClusterConfigType.isSetPassivation()) {
			passivationType = sessionClusterConfigType.getPassivation();
			if (passivationType.isSetTrigger()) {
				passivationTriggerType = passivationType.getTrigger();
			} else {
				passivationTriggerType = new PassivationTriggerType();
				passivationType.setTrigger(passivationTriggerType);
			}
		} else {
			passivationType = new PassivationType();
			passivationTriggerType = new PassivationTriggerType();
			passivationType.setTrigger(passivationTriggerType);
			sessionClusterConfigType.setPassivation(passivationType);
		}
		// First phase: each numeric, boolean or string option is type-checked and removed from the
		// map on failure, so the second phase can call Integer.valueOf, Long.valueOf or
		// Float.valueOf on what remains. For example reserved-thread-num "abc" is dropped here
		// with an invalid-value row.
		try {
			checkValue(inputConfiguration.get("reserved-thread-num"),
					Integer.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "reserved-thread-num",
					sessionClusterConfigType.getReservedThreadNum(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("reserved-thread-num")) });
		}

		try {
			checkValue(inputConfiguration.get("connection-timeout"),
					Long.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "connection-timeout",
					sessionClusterConfigType.getConnectTimeout(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("connection-timeout")) });
		}

		try {
			checkValue(inputConfiguration.get("read-timeout"), Long.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "read-timeout",
					sessionClusterConfigType.getReadTimeout(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("read-timeout")) });
		}

		// backup-level is checked against a fixed word list instead of checkValue: access, set,
		// get or all, in any case.
		String value = inputConfiguration.get("backup-level");
		if (value != null && !value.equalsIgnoreCase("access") && !value.equalsIgnoreCase("set")
				&& !value.equalsIgnoreCase("get") && !value.equalsIgnoreCase("all")) {
			tabularData.addRow(new Object[] { "backup-level",
					sessionClusterConfigType.getBackupLevel().value(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("backup-level")) });
		}

		try {
			checkValue(inputConfiguration.get("failover-delay"), Long.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "failover-delay",
					sessionClusterConfigType.getFailoverDelay(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("failover-delay")) });
		}

		// Likewise failover-strategy accepts only none or upgrade, in any case.
		value = inputConfiguration.get("failover-strategy");
		if (value != null && !value.equalsIgnoreCase("none") && !value.equalsIgnoreCase("upgrade")) {
			tabularData.addRow(new Object[] { "failover-strategy",
					sessionClusterConfigType.getFailoverStrategy().value(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("failover-strategy")) });
		}

		try {
			checkValue(inputConfiguration.get("restart-delay"), Long.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "restart-delay",
					sessionClusterConfigType.getRestartDelay(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("restart-delay")) });
		}

		try {
			checkValue(inputConfiguration.get("passivation.file-path"),
					String.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "passivation.file-path",
					passivationType.getFilePath(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("passivation.file-path")) });
		}

		try {
			checkValue(inputConfiguration.get("passivation.timeout"), Long.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "passivation.timeout",
					passivationTriggerType.getTimeout(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("passivation.timeout")) });
		}

		try {
			checkValue(inputConfiguration.get("passivation.count-threshold"), Integer.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "passivation.count-threshold",
					passivationTriggerType.getCountThreshold(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("passivation.count-threshold")) });
		}

		try {
			checkValue(inputConfiguration.get("passivation.memory-threshold"), Integer.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "passivation.memory-threshold",
					passivationTriggerType.getMemoryThreshold(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("passivation.memory-threshold")) });
		}

		try {
			checkValue(inputConfiguration.get("passivation.file-limit"), Integer.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "passivation.file-limit",
					passivationType.getSingleFolderFileLimit(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("passivation.file-limit")) });
		}

		try {
			checkValue(inputConfiguration.get("passivation.ratio"), Float.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "passivation.ratio",
					passivationType.getRatio(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("passivation.ratio")) });
		}

		try {
			checkValue(inputConfiguration.get("allow-fail-back"), Boolean.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "allow-fail-back",
					sessionClusterConfigType.getAllowFailBack(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("allow-fail-back")) });
		}

		try {
			checkValue(inputConfiguration.get("ignore-flow-control"), Boolean.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "ignore-flow-control",
					sessionClusterConfigType.getIgnoreFlowControl(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("ignore-flow-control")) });
		}

		try {
			checkValue(inputConfiguration.get("backup-unit-size"), Integer.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "backup-unit-size",
					sessionClusterConfigType.getBackupUnitSize(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("backup-unit-size")) });
		}

		try {
			checkValue(inputConfiguration.get("backup-queue-size"), Integer.class);
		} catch (Throwable t) {
			tabularData.addRow(new Object[] { "backup-queue-size",
					sessionClusterConfigType.getBackupQueueSize(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("backup-queue-size")) });
		}

		// Second phase: surviving values are range-checked and applied, each adding a before/after
		// row. The thread count must be zero or more; "-1" is shown as invalid and the stored
		// value kept.
		value = inputConfiguration.get("reserved-thread-num");
		if (value != null) {
			int intValue = Integer.valueOf(value);
			if (intValue >= 0) {
				addRow(tabularData, "reserved-thread-num",
						sessionClusterConfigType.getReservedThreadNum(),
						intValue);
				sessionClusterConfigType.setReservedThreadNum(intValue);
			} else {
				addRow(tabularData, "reserved-thread-num",
						sessionClusterConfigType.getReservedThreadNum(),
						getMessage(ShowSessionCommand_103205, value));
			}
		}

		// Timeouts must be zero or more; both columns carry the same unit text from the message
		// bundle.
		value = inputConfiguration.get("connection-timeout");
		if (value != null) {
			long longValue = Long.valueOf(value);
			if (longValue >= 0) {
				tabularData.addRow(new Object[] { "connection-timeout",
						sessionClusterConfigType.getConnectTimeout() + " " + getMessage(General_26),
						Long.valueOf(value) + " " + getMessage(General_26) });
				sessionClusterConfigType.setConnectTimeout(longValue);
			} else {
				tabularData.addRow(new Object[] {
						"connection-timeout",
						sessionClusterConfigType.getConnectTimeout() + " " + getMessage(General_26),
						getMessage(ShowSessionCommand_103205, value) });
			}
		}

		value = inputConfiguration.get("read-timeout");
		if (value != null) {
			long longValue = Long.valueOf(value);
			if (longValue >= 0) {
				tabularData.addRow(new Object[] { "read-timeout",
						sessionClusterConfigType.getReadTimeout() + " " + getMessage(General_26),
						Long.valueOf(value) + " " + getMessage(General_26) });
				sessionClusterConfigType.setReadTimeout(longValue);
			} else {
				tabularData.addRow(new Object[] { "read-timeout",
						sessionClusterConfigType.getReadTimeout() + " " + getMessage(General_26),
						getMessage(ShowSessionCommand_103205, value) });
			}
		}

		// Both boolean options are applied as given, since the first phase already limited them to
		// true or false.
		value = inputConfiguration.get("allow-fail-back");
		if (value != null) {
			boolean boolValue = Boolean.valueOf(value);
			tabularData.addRow(new Object[] { "allow-fail-back",
					sessionClusterConfigType.getAllowFailBack(), boolValue });
			sessionClusterConfigType.setAllowFailBack(boolValue);
		}

		value = inputConfiguration.get("ignore-flow-control");
		if (value != null) {
			boolean boolValue = Boolean.valueOf(value);
			tabularData.addRow(new Object[] { "ignore-flow-control",
					sessionClusterConfigType.getIgnoreFlowControl(), boolValue });
			sessionClusterConfigType.setIgnoreFlowControl(boolValue);
		}

		// The value was limited to four words above and is lowercased before
		// BackupLevelType.fromValue; the row shows the input as typed.
		value = inputConfiguration.get("backup-level");
		if (value != null) {
			tabularData.addRow(new Object[] { "backup-level",
					sessionClusterConfigType.getBackupLevel().value(), value });
			BackupLevelType backupLevel = BackupLevelType.fromValue(value.toLowerCase());
			sessionClusterConfigType.setBackupLevel(backupLevel);
		}

		value = inputConfiguration.get("backup-unit-size");
		if (value != null) {
			int intValue = Integer.valueOf(value);

			if (intValue >= 0) {
				addRow(tabularData, "backup-unit-size",
						sessionClusterConfigType.getBackupUnitSize(), intValue);
				sessionClusterConfigType.setBackupUnitSize(intValue);
			} else {
				addRow(tabularData, "backup-unit-size",
						sessionClusterConfigType.getBackupUnitSize(),
						getMessage(ShowSessionCommand_103205, value));
			}
		}

		value = inputConfiguration.get("backup-queue-size");
		if (value != null) {
			int intValue = Integer.valueOf(value);
			if (intValue >= 0) {
				addRow(tabularData, "backup-queue-size",
						sessionClusterConfigType.getBackupQueueSize(), intValue);
				sessionClusterConfigType.setBackupQueueSize(intValue);
			} else {
				addRow(tabularData, "backup-queue-size",
						sessionClusterConfigType.getBackupQueueSize(),
						getMessage(ShowSessionCommand_103205, value));
			}
		}

		// Failover and restart delays must be zero or more, with the same unit text in both
		// columns.
		value = inputConfiguration.get("failover-delay");
		if (value != null) {
			long longValue = Long.valueOf(value);
			if (longValue >= 0) {
				tabularData.addRow(new Object[] {
						"failover-delay",
						sessionClusterConfigType.getFailoverDelay() + " " + getMessage(General_31),
						Long.valueOf(value) + " " + getMessage(General_31) });
				sessionClusterConfigType.setFailoverDelay(longValue);
			} else {
				tabularData.addRow(new Object[] {
						"failover-delay",
						sessionClusterConfigType.getFailoverDelay() + " " + getMessage(General_31),
						getMessage(ShowSessionCommand_103205, value) });
			}
		}

		value = inputConfiguration.get("failover-strategy");
		if (value != null) {
			tabularData.addRow(new Object[] { "failover-strategy",
					sessionClusterConfigType.getFailoverStrategy().value(),
					value });
			// Lowercased as for backup-level; the first phase already limited it to none or
			// upgrade.
			SessionFailOverType failOverType = SessionFailOverType.fromValue(value.toLowerCase());
			sessionClusterConfigType.setFailoverStrategy(failOverType);
		}

		value = inputConfiguration.get("restart-delay");
		if (value != null) {
			long longValue = Long.valueOf(value);
			if (longValue >= 0) {
				tabularData.addRow(new Object[] {
						"restart-delay",
						sessionClusterConfigType.getRestartDelay() + " " + getMessage(General_31),
						Long.valueOf(value) + " " + getMessage(General_31) });
				sessionClusterConfigType.setRestartDelay(longValue);
			} else {
				tabularData.addRow(new Object[] {
						"restart-delay",
						sessionClusterConfigType.getRestartDelay() + " " + getMessage(General_31),
						getMessage(ShowSessionCommand_103205, value) });
			}
		}

		// A login-manager server must appear, by exact match, in the server names of the runtime
		// domain descriptor, not of the domain being edited; "unset" clears it and anything else
		// gives a rejection row naming the value.
		value = inputConfiguration.get("login-manager.primary");
		if (value != null) {
			if (value.equalsIgnoreCase("unset")) {
				tabularData.addRow(new Object[] { "login-manager.primary",
						loginManagerType.getPrimary(), "" });
				loginManagerType.setPrimary(null);
			} else {
				JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot
						.getInstance().getRuntimeDomainDescriptor();
				if (domainDescriptor.getAllServerNames().contains(value)) {
					tabularData.addRow(new Object[] {
							"login-manager.primary",
							loginManagerType.getPrimary(), value });
					loginManagerType.setPrimary(value);
				} else {
					tabularData.addRow(new Object[] {
							"login-manager.primary",
							loginManagerType.getPrimary(),
							getMessage(ShowSessionCommand_103218, value) });
				}
			}
		}

		value = inputConfiguration.get("login-manager.secondary");
		if (value != null) {
			if (value.equalsIgnoreCase("unset")) {
				tabularData.addRow(new Object[] { "login-manager.secondary",
						loginManagerType.getSecondary(), "" });
				loginManagerType.setSecondary(null);
			} else {
				JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot
						.getInstance().getRuntimeDomainDescriptor();
				if (domainDescriptor.getAllServerNames().contains(value)) {
					tabularData.addRow(new Object[] {
							"login-manager.secondary",
							loginManagerType.getSecondary(), value });
					loginManagerType.setSecondary(value);
				} else {
					tabularData.addRow(new Object[] {
							"login-manager.secondary",
							loginManagerType.getSecondary(),
							getMessage(ShowSessionCommand_103218, value) });
				}
			}
		}

		// Any space-free path is stored; "unset" clears it.
		value = inputConfiguration.get("passivation.file-path");
		if (value != null) {
			if (value.equalsIgnoreCase("unset")) {
				tabularData.addRow(new Object[] { "passivation.file-path",
						passivationType.getFilePath(), "" });
				passivationType.setFilePath(null);
			} else {
				tabularData.addRow(new Object[] { "passivation.file-path",
						passivationType.getFilePath(), value });
				passivationType.setFilePath(value);
			}
		}

		// The passivation timeout must be at least 100 or exactly -1: "100" and "-1" are stored,
		// "50" or "0" get a rejection row.
		value = inputConfiguration.get("passivation.timeout");
		if (value != null) {
			long longValue = Long.valueOf(value);
			if (longValue >= 100 || longValue == -1) {
				tabularData.addRow(new Object[] {
						"passivation.timeout",
						passivationTriggerType.getTimeout() + " " + getMessage(General_26),
						Long.valueOf(value) + " " + getMessage(General_26) });
				passivationTriggerType.setTimeout(longValue);
			} else {
				tabularData.addRow(new Object[] {
						"passivation.timeout",
						passivationTriggerType.getTimeout() + " " + getMessage(General_26),
						getMessage(ShowSessionCommand_103216) });
			}
		}

		// Count and memory thresholds must be at least 1 or exactly -1; "0" is rejected.
		value = inputConfiguration.get("passivation.count-threshold");
		if (value != null) {
			int intValue = Integer.valueOf(value);
			if (intValue >= 1 || intValue == -1) {
				tabularData.addRow(new Object[] {
						"passivation.count-threshold",
						passivationTriggerType.getCountThreshold(),
						Integer.valueOf(value) });
				passivationTriggerType.setCountThreshold(intValue);
			} else {
				tabularData.addRow(new Object[] {
						"passivation.count-threshold",
						passivationTriggerType.getCountThreshold(),
						getMessage(ShowSessionCommand_103219) });
			}
		}

		value = inputConfiguration.get("passivation.memory-threshold");
		if (value != null) {
			int intValue = Integer.valueOf(value);
			if (intValue >= 1 || intValue == -1) {
				tabularData.addRow(new Object[] {
						"passivation.memory-threshold",
						passivationTriggerType.getMemoryThreshold(),
						Integer.valueOf(value) });
				passivationTriggerType.setMemoryThreshold(intValue);
			} else {
				tabularData.addRow(new Object[] {
						"passivation.memory-threshold",
						passivationTriggerType.getMemoryThreshold(),
						getMessage(ShowSessionCommand_103219) });
			}
		}

		// The file limit must be at least 1; here -1 is not accepted.
		value = inputConfiguration.get("passivation.file-limit");
		if (value != null) {
			int intValue = Integer.valueOf(value);
			if (intValue >= 1) {
				tabularData.addRow(new Object[] {
						"passivation.file-limit",
						passivationType.getSingleFolderFileLimit(),
						Integer.valueOf(value) });
				passivationType.setSingleFolderFileLimit(intValue);
			} else {
				tabularData.addRow(new Object[] {
						"passivation.file-limit",
						passivationType.getSingleFolderFileLimit(),
						getMessage(ShowSessionCommand_103215) });
			}
		}

		// The ratio must lie strictly between 0 and 1: "0.5" is stored, while "0", "1" and "NaN"
		// (for which both comparisons are false) are rejected.
		value = inputConfiguration.get("passivation.ratio");
		if (value != null) {
			float floatValue = Float.valueOf(value);
			if (floatValue < 1 && floatValue > 0) {
				tabularData.addRow(new Object[] { "passivation.ratio",
						passivationType.getRatio(), Float.valueOf(value) });
				passivationType.setRatio(floatValue);
			} else {
				tabularData.addRow(new Object[] {
						"passivation.ratio",
						passivationType.getRatio(),
						getMessage(ShowSessionCommand_103220) });
			}
		}
	}

	/**
	 * Checking all the inputs and remove typo (or invalid) values from input map
	 * @throws NumberFormatException
	 */
	private void checkingSessionConfiguration(TabularData table,
			SessionConfigType sessionConfigType, Map<String, String> inputConfiguration) throws NumberFormatException {

		// Only validates: nothing is written to sessionConfigType here, and the caller applies
		// whatever stays in the map. Timeout rejection rows carry the same unit text as the apply
		// step.
		try {
			checkValue(inputConfiguration.get("timeout"), Integer.class);
		} catch (Throwable t) {
			addRow(table, "timeout",
					sessionConfigType.getTimeout() + " " + getMessage(General_27),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("timeout")));
		}

		try {
			checkValue(inputConfiguration.get("max-session-count"), Integer.class);
		} catch (Throwable t) {
			addRow(table, "max-session-count",
					sessionConfigType.getMaxSessionCount(), getMessage(
							ShowSessionCommand_103205, inputConfiguration
									.remove("max-session-count")));
		}

		try {
			checkValue(inputConfiguration.get("shared"), Boolean.class);
		} catch (Throwable t) {
			addRow(table, "shared", sessionConfigType.getShared(),
					getMessage(ShowSessionCommand_103205,
							inputConfiguration.remove("shared")));
		}

		try {
			checkValue(inputConfiguration.get("reload-persistent"),
					Boolean.class);
		} catch (Throwable t) {
			addRow(table, "reload-persistent",
					sessionConfigType.getReloadPersistent(),
					getMessage(ShowSessionCommand_103205, inputConfiguration
							.remove("reload-persistent")));
		}

		try {
			checkValue(inputConfiguration.get("tracking-mode.cookie"),
					Boolean.class);
		} catch (Throwable t) {
			// The before value unboxes the stored tracking flag, relying on the caller having
			// attached a tracking-mode element.
			addRow(table, "tracking-mode.cookie", sessionConfigType
					.getTrackingMode().getCookie().booleanValue(),
					getMessage(ShowSessionCommand_103205, inputConfiguration
							.remove("tracking-mode.cookie")));
		}

		try {
			checkValue(inputConfiguration.get("tracking-mode.url"),
					Boolean.class);
		} catch (Throwable t) {
			addRow(table, "tracking-mode.url", sessionConfigType
					.getTrackingMode().getUrl().booleanValue(),
					getMessage(ShowSessionCommand_103205, inputConfiguration
							.remove("tracking-mode.url")));
		}

		try {
			checkValue(inputConfiguration.get("tracking-mode.ssl"),
					Boolean.class);
		} catch (Throwable t) {
			addRow(table, "tracking-mode.ssl", sessionConfigType
					.getTrackingMode().getSsl().booleanValue(),
					getMessage(ShowSessionCommand_103205, inputConfiguration
							.remove("tracking-mode.ssl")));
		}

		// The cookie element is used as is; the caller has already attached one.
		SessionCookieConfigType cookieConfigType;
		cookieConfigType = sessionConfigType.getSessionCookie();

		try {
			checkValue(inputConfiguration.get("session-cookie.cookie-name"),
					String.class);
		} catch (Throwable t) {
			addRow(table, "session-cookie.cookie-name", cookieConfigType
					.getCookieName(),
					getMessage(ShowSessionCommand_103205, inputConfiguration
							.remove("session-cookie.cookie-name")));
		}

		try {
			checkValue(inputConfiguration.get("session-cookie.url-cookie-name"),
					String.class);
		} catch (Throwable t) {
			addRow(table, "session-cookie.url-cookie-name", cookieConfigType
					.getUrlCookieName(), getMessage(
					ShowSessionCommand_103205, inputConfiguration
							.remove("session-cookie.url-cookie-name")));
		}

		try {
			checkValue(inputConfiguration.get("session-cookie.version"),
					Integer.class);
		} catch (Throwable t) {
			addRow(table, "session-cookie.version", cookieConfigType
					.getVersion(),
					getMessage(ShowSessionCommand_103205, inputConfiguration
							.remove("session-cookie.version")));
		}

		try {
			checkValue(inputConfiguration.get("session-cookie.domain"),
					String.class);
		} catch (Throwable t) {
			addRow(table, "session-cookie.domain",
					cookieConfigType.getDomain(),
					getMessage(ShowSessionCommand_103205, inputConfiguration
							.remove("session-cookie.domain")));
		}

		try {
			checkValue(inputConfiguration.get("session-cookie.path"),
					String.class);
		} catch (Throwable t) {
			addRow(table, "session-cookie.path", cookieConfigType.getPath(),
					getMessage(ShowSessionCommand_103205, inputConfiguration
							.remove("session-cookie.path")));
		}

		try {
			checkValue(inputConfiguration.get("session-cookie.max-age"),
					Integer.class);
		} catch (Throwable t) {
			addRow(table, "session-cookie.max-age", cookieConfigType
					.getMaxAge(),
					getMessage(ShowSessionCommand_103205, inputConfiguration
							.remove("session-cookie.max-age")));
		}

		try {
			checkValue(inputConfiguration.get("session-cookie.secure"),
					Boolean.class);
		} catch (Throwable t) {
			addRow(table, "session-cookie.secure", cookieConfigType
					.getSecure(),
					getMessage(ShowSessionCommand_103205, inputConfiguration
							.remove("session-cookie.secure")));
		}

		try {
			checkValue(inputConfiguration.get("session-cookie.http-only"),
					Boolean.class);
		} catch (Throwable t) {
			addRow(table, "session-cookie.http-only", cookieConfigType
					.getHttpOnly(),
					getMessage(ShowSessionCommand_103205, inputConfiguration
							.remove("session-cookie.http-only")));
		}

		// Same-site only gets the no-space string check here; whether the name is a known value is
		// decided when it is applied.
		try {
			checkValue(inputConfiguration.get("session-cookie.same-site"),
					String.class);
		} catch (Throwable t) {
			addRow(table, "session-cookie.same-site", cookieConfigType
					.getSameSite().value(), getMessage(ShowSessionCommand_103205, inputConfiguration
					.remove("session-cookie.same-site")));
		}
	}

	
	/**
	 * Throws NumberFormatException, which callers catch as Throwable, when text does not fit the
	 * expected type; a null target means the option was not given and passes. Integer, Long and
	 * Float rely on valueOf parsing, so "10s" fails for Long while "1e-1" passes for Float;
	 * Boolean accepts only true or false in any case, so "yes" fails; String rejects any text
	 * containing a space. Any other class passes unchecked.
	 */
	private void checkValue(String target, Class t)
			throws NumberFormatException {
		if (target == null) {
			return;
		}
		if (t == Integer.class) {
			Integer.valueOf(target);
		} else {
			if (t == Boolean.class) {
				if (target.equalsIgnoreCase("true") || target.equalsIgnoreCase("false")) {
					return;
				} else {
					throw new NumberFormatException(getMessage(ShowSessionCommand_103201, target));
				}
			} else {
				if (t == Long.class) {
					Long.valueOf(target);
				} else {
					if (t == String.class) {
						if (target.contains(" ")) {
							throw new NumberFormatException(getMessage(ShowSessionCommand_103200, target));
						}
					} else {
						if (t == Float.class) {
							Float.valueOf(target);
						}
					}
				}
			}
		}
	}

	/**
	 * Collects the basic options present on the command line, keyed by long name. Each was
	 * registered with hasArg, so the parser supplies a value for it, and the Hashtable refuses
	 * null values. The returned map is the one the check methods later shrink by removing rejected
	 * keys.
	 */
	private Map getWantedBasicConfigutaion(CommandLine cli) {
		Map<String, String> optionMap = new Hashtable<String, String>();
		for (String target : OPTIONS_BASIC) {
			if (cli.hasOption(target)) {
				optionMap.put(target, cli.getOptionValue(target));
			}
		}
		return optionMap;
	}

	/**
	 * Same collection for the session-config options; run also uses it to detect options to report
	 * as ignored.
	 */
	private Map getWantedSessionConfiguration(CommandLine cli) {
		Map<String, String> optionMap = new Hashtable<String, String>();
		for (String target : OPTIONS_SESSION_CONFIG) {
			if (cli.hasOption(target)) {
				optionMap.put(target, cli.getOptionValue(target));
			}
		}
		return optionMap;
	}

	/**
	 * Same collection for the cluster options, used both for applying and for the ignored-options
	 * table.
	 */
	private Map getWantedSessionClusterConfiguration(CommandLine cli) {
		Map<String, String> optionMap = new Hashtable<String, String>();
		for (String target : OPTIONS_CLUSTER_CONFIG) {
			if (cli.hasOption(target)) {
				optionMap.put(target, cli.getOptionValue(target));
			}
		}
		return optionMap;
	}

	/**
	 * The command name doubles as its security key.
	 */
	@Override
	public String getSecurity() {
		return getName();
	}

	/**
	 * Short aliases accepted in place of the full command name.
	 */
	@Override
	public String[] getAliases() {
		return new String[] { "setsc", "msc" };
	}

	@Override
	public String getName() {
		return "modify-session-configuration";
	}

	@Override
	public String getSimpleDescription() {
		return getMessage(SessionCommands_104000);
	}

}
