/*
 * Describes and shows the domain's session settings for the session configuration commands. Three
 * tables of option rows (basic clustering, per-engine session config and session cluster config)
 * give each option's long name, short name, argument name and help text. The static block indexes
 * them by long name, and keys() keeps their row order. The display methods read settings from the
 * runtime domain descriptor and turn them into value arrays in that same order. Each value is
 * paired with the value of a freshly built object to fill the Name, Value and Default columns, and
 * tryLockExclusive takes the configuration manager's exclusive lock and hands back the manager.
 */
package jeus.tool.console.command.web;

import static jeus.tool.console.message.JeusMessage_SessionCommands.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.server.service.internal.ConfigurationManagerAgentService;
import jeus.server.service.internal.ConfigurationManagerMBean;
import jeus.tool.console.command.configuration.AbstractConfigurationCommand;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.model.TabularData;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.JeusLoginManagerType;
import jeus.xml.binding.jeusDD.PassivationTriggerType;
import jeus.xml.binding.jeusDD.PassivationType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;
import jeus.xml.binding.jeusDD.SessionClusterType;
import jeus.xml.binding.jeusDD.SessionConfigType;
import jeus.xml.binding.jeusDD.SessionCookieConfigType;
import jeus.xml.binding.jeusDD.SessionTrackingModeType;
import jeus.xml.binding.jeusDD.SpecificScopeClusterType;

/** A command that edits the session settings of the domain: its targets, value options and status tables. */
public abstract class AbstractSessionConfigCommand extends AbstractSessionCommand {
    /**
     * Column headers: a table using DISPLAY_NAMES_ONLY_RESULT carries one message row, while the
     * other two carry the three cells per row that addRows writes.
     */
    protected static final String[] DISPLAY_NAMES_ONLY_RESULT = {"Result"};
    protected static final String[] DISPLAY_NAMES_BEFORE_AFTER = {"Name", "Before", "After"};
    protected static final String[] DISPLAY_NAMES_VALUE_AND_DEFAULT = {"Name", "Value", "Default"};

    // value options: long name (also the key), short name, argument name, description
    private static final String[][] BASIC = {
            {"cluster-mode", "cm", "mode", "Session cluster mode: DEFAULT or DOMAIN_WIDE."},
            {"session-provider", "sp", "provider", "Session manager provider."},
            {"exclusive-das", "ed", "true|false", "Leave the admin server out of session clustering."},
            {"sticky-encoding", "se", "rule", "Sticky id encoding: BASE64, BASE64_WITHOUT_PADDING or RAW."}};
    /**
     * Row order is a contract: addRows pairs the i-th row with the i-th element of
     * values(SessionConfigType). A row added or moved here needs the same change there, and today
     * both hold 17 entries, from timeout to session-cookie.comment.
     */
    private static final String[][] SESSION_CONFIG = {
            {"timeout", "to", "minutes", "Session timeout in minutes, or -1 for none."},
            {"max-session-count", "msc", "count", "Maximum number of sessions, or -1 for no limit."},
            {"shared", "sh", "true|false", "Share sessions between the web modules of an application."},
            {"reload-persistent", "rp", "true|false", "Keep sessions over a reload of the web module."},
            {"tracking-mode.cookie", "tmc", "true|false", "Track sessions by cookie."},
            {"tracking-mode.url", "tmu", "true|false", "Track sessions by URL rewriting."},
            {"tracking-mode.ssl", "tms", "true|false", "Track sessions by SSL session."},
            {"session-cookie.cookie-name", "cn", "name", "Cookie name; unset or default restores the default."},
            {"session-cookie.url-cookie-name", "ucn", "name", "URL parameter name; unset or default restores the default."},
            {"session-cookie.version", "cv", "0|1", "Cookie version."},
            {"session-cookie.domain", "cd", "domain", "Cookie domain; unset clears it."},
            {"session-cookie.path", "cp", "path", "Cookie path; unset clears it."},
            {"session-cookie.max-age", "cma", "seconds", "Cookie lifetime in seconds, or -1."},
            {"session-cookie.secure", "cs", "true|false", "Send the cookie over secure connections only."},
            {"session-cookie.http-only", "cho", "true|false", "Hide the cookie from scripts."},
            {"session-cookie.same-site", "css", "None|Lax|Strict", "SameSite attribute of the cookie."},
            {"session-cookie.comment", "cc", "comment", "Cookie comment (version 1); unset clears it."}};
    /**
     * Same contract with values(SessionClusterConfigType): 19 rows in both, with the passivation
     * entries between login-manager.secondary and allow-fail-back.
     */
    private static final String[][] CLUSTER_CONFIG = {
            {"reserved-thread-num", "rtn", "count", "Threads reserved for session clustering."},
            {"connection-timeout", "ct", "ms", "Connect timeout in milliseconds."},
            {"read-timeout", "rt", "ms", "Read timeout in milliseconds."},
            {"backup-level", "bl", "level", "Backup level: access, set, get or all."},
            {"failover-delay", "fd", "seconds", "Failover delay in seconds."},
            {"failover-strategy", "fs", "strategy", "Failover strategy: none or upgrade."},
            {"restart-delay", "rd", "seconds", "Restart delay in seconds."},
            {"login-manager.primary", "lmp", "server", "Primary login manager; unset clears it."},
            {"login-manager.secondary", "lms", "server", "Secondary login manager; unset clears it."},
            {"passivation.file-path", "pfp", "path", "Folder of passivated sessions; unset clears it."},
            {"passivation.timeout", "pto", "ms", "Passivation timeout in milliseconds (100 or more), or -1."},
            {"passivation.count-threshold", "pct", "count", "Session count that starts passivation, or -1."},
            {"passivation.memory-threshold", "pmt", "percent", "Memory use that starts passivation, or -1."},
            {"passivation.file-limit", "pfl", "count", "Files in one passivation folder."},
            {"passivation.ratio", "pr", "ratio", "Share of sessions passivated, between 0 and 1."},
            {"allow-fail-back", "afb", "true|false", "Move sessions back to a recovered server."},
            {"ignore-flow-control", "ifc", "true|false", "Ignore flow control in backups."},
            {"backup-unit-size", "bus", "count", "Sessions sent in one backup message."},
            {"backup-queue-size", "bqs", "count", "Length of the backup queue."}};

    /**
     * Static fields initialize in text order, so these arrays, the maps and the static block must
     * stay below the tables they read. BASIC's four names line up with values(SessionClusterType)
     * the same way the other tables line up with theirs.
     */
    protected static final String[] OPTIONS_BASIC = keys(BASIC);
    protected static final String[] OPTIONS_SESSION_CONFIG = keys(SESSION_CONFIG);
    protected static final String[] OPTIONS_CLUSTER_CONFIG = keys(CLUSTER_CONFIG);
    /**
     * Keyed by long name; the 40 long names are distinct across the three tables, so each map ends
     * with 40 entries and no row overwrites another.
     */
    protected static final Map<String, String> shortOptionNameMap = new HashMap<>();
    protected static final Map<String, String> parameterMap = new HashMap<>();
    protected static final Map<String, String> descriptionOptionMap = new HashMap<>();
    static {
        for (String[][] table : new String[][][] {BASIC, SESSION_CONFIG, CLUSTER_CONFIG}) {
            for (String[] option : table) {
                shortOptionNameMap.put(option[0], option[1]);
                parameterMap.put(option[0], option[2]);
                descriptionOptionMap.put(option[0], option[3]);
            }
        }
    }

    /**
     * Short name "f", long name "force", no argument; isForceLock checks it by the short name,
     * which commons-cli also matches when --force was given.
     */
    protected static final Option OPTION_FORCE = new Option("f", "force", false,
            "Takes the configuration lock even when another user holds it.");

    protected boolean forceLock;

    private static String[] keys(String[][] table) {
        // Takes column 0 of each row and keeps row order, e.g. keys(BASIC) is {"cluster-mode",
        // "session-provider", "exclusive-das", "sticky-encoding"}.
        return Arrays.stream(table).map(option -> option[0]).toArray(String[]::new);
    }

    @Override
    public Options getOptions() {
        // A new Options object on every call; the "server" option built here is the one
        // getTargetName reads by name.
        return new Options()
                .addOption(Option.builder("cluster").hasArg().argName("name").desc("Target: the session cluster config of a cluster.").build())
                .addOption("common", false, "Target: the common session cluster config.")
                .addOption(Option.builder("specific").hasArg().argName("scope").desc("Target: the session cluster config of a specific scope.").build())
                .addOption(Option.builder("server").hasArg().argName("name").desc("Target: the session config of the web engine of a server.").build())
                .addOption("basic", false, "Target: the basic session clustering settings.");
    }

    protected boolean isForceLock(CommandLine cli) {
        return cli.hasOption(OPTION_FORCE.getOpt());
    }

    protected ConfigurationManagerMBean tryLockExclusive(boolean force) throws CommandException {
        // The manager MBean comes straight from ConfigurationManagerAgentService.getInstance,
        // without a JMX lookup.
        ConfigurationManagerMBean configMBean = ConfigurationManagerAgentService.getInstance();
        try {
            // Any RuntimeException from the lock call becomes a CommandException through
            // handleThrowable, which always throws, so the return below runs only after the lock
            // call returns normally.
            configMBean.lockExclusive(force);
        } catch (RuntimeException e) {
            handleThrowable(e);
        }
        return configMBean;
    }

    protected ClusterType findClusterType(DomainType domainType, String clusterName) throws CommandException {
        // Wraps the domain in a new JEUSDomainDescriptor to use its cluster lookup; an unknown
        // name gives message General_132 with that name.
        ClusterType clusterType = new JEUSDomainDescriptor(domainType).getClusterType(clusterName);
        if (clusterType == null) {
            throw new CommandException(getMessage(General_132, clusterName));
        }
        return clusterType;
    }

    protected ServerType findServerType(DomainType domainType, String serverName) throws CommandException {
        return AbstractConfigurationCommand.findServerTypeIncludingServerTemplate(serverName, domainType);
    }

    /** Its unset attributes read as the schema defaults. */
    protected SessionClusterConfigType createDefaultSessionClusterConfigType() {
        return new SessionClusterConfigType();
    }

    /** The activated config of the common (type 1), a cluster (2) or a specific scope (3) session cluster config. */
    protected TabularData getSessionClusterConfigTabular(String name, int type) throws CommandException {
        DomainType domainType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor().getDomainType();
        SessionClusterType sessionClusterType = domainType.getSessionCluster();
        TabularData table = new TabularData();
        SessionClusterConfigType config = null;
        // This not-found text is shown only if config is still null at the end, e.g. when the
        // common or the cluster config is unset.
        String missing = getMessage(ShowSessionCommand_103308);
        // Any type other than 1 or 2 takes the specific-scope branch, e.g. 0 as well as 3.
        if (type == 1) {
            table.setTitle(getMessage(ShowSessionCommand_103209));
            config = sessionClusterType.getCommonClusterConfig();
        } else if (type == 2) {
            // An unknown cluster name throws from findClusterType before any row is added.
            table.setTitle(getMessage(ShowSessionCommand_103208, name));
            config = findClusterType(domainType, name).getSessionClusterConfig();
        } else {
            table.setTitle(getMessage(ShowSessionCommand_103210, name));
            // For a specific scope the not-found text 103414 stands until a scope with this name
            // turns up. A matching scope switches it back to 103308, so a missing scope and a
            // scope without a config give different messages.
            missing = getMessage(ShowSessionCommand_103414, name);
            if (sessionClusterType.isSetSpecificScopeClusters()) {
                for (SpecificScopeClusterType scope : sessionClusterType.getSpecificScopeClusters().getSpecificScope()) {
                    // The loop does not stop at a match, so if two scopes share the name, the
                    // later one's config is used.
                    if (scope.getName().equals(name)) {
                        missing = getMessage(ShowSessionCommand_103308);
                        config = scope.getSessionClusterConfig();
                    }
                }
            }
        }
        // A missing config gives a one-column table holding a single message row instead of value
        // rows.
        if (config == null) {
            table.setDisplayNames(DISPLAY_NAMES_ONLY_RESULT);
            table.addRow(missing);
        } else {
            table.setDisplayNames(DISPLAY_NAMES_VALUE_AND_DEFAULT);
            table.setFooter(getMessage(ShowSessionCommand_103005));
            // The Default column comes from a fresh SessionClusterConfigType, so Value equals
            // Default wherever the domain leaves a setting unset.
            addRows(table, OPTIONS_CLUSTER_CONFIG, values(config), values(new SessionClusterConfigType()));
        }
        return table;
    }

    protected TabularData getBasicOptionCommandResult() {
        SessionClusterType sessionClusterType = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor()
                .getDomainType().getSessionCluster();
        TabularData table = new TabularData();
        table.setTitle(getMessage(ShowSessionCommand_103302));
        table.setDisplayNames(DISPLAY_NAMES_VALUE_AND_DEFAULT);
        table.setFooter(getMessage(ShowSessionCommand_103005));
        // Four rows, one per BASIC option, each pairing the domain's value with that of a fresh
        // SessionClusterType.
        addRows(table, OPTIONS_BASIC, values(sessionClusterType), values(new SessionClusterType()));
        return table;
    }

    protected void addSessionConfigToTabularData(SessionConfigType sessionConfigType, TabularData table) {
        // Appends 17 rows to the caller's table without setting its title or columns, so the
        // caller must give it three-column display names such as DISPLAY_NAMES_VALUE_AND_DEFAULT.
        addRows(table, OPTIONS_SESSION_CONFIG, values(sessionConfigType), values(new SessionConfigType()));
    }

    private static void addRows(TabularData table, String[] keys, Object[] values, Object[] defaults) {
        // The loop runs over keys, so values and defaults must be at least as long; a shorter
        // array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keys.length; i++) {
            table.addRow(keys[i], values[i], defaults[i]);
        }
    }

    // the values in the order of BASIC, SESSION_CONFIG and CLUSTER_CONFIG
    private static Object[] values(SessionClusterType basic) {
        // Enum settings are shown through value(), their text form, rather than as the enum
        // constant.
        return new Object[] {basic.getClusterMode().value(), basic.getSessionManagerProvider(),
                basic.getExcludeDasInCluster(), basic.getStickyEncodingRule().value()};
    }

    private static Object[] values(SessionConfigType session) {
        // An unset tracking mode or cookie config is replaced by a fresh object. Those rows then
        // show the same values as the Default column, which is built from a fresh
        // SessionConfigType with nothing set.
        SessionTrackingModeType tracking = session.isSetTrackingMode() ? session.getTrackingMode() : new SessionTrackingModeType();
        SessionCookieConfigType cookie = session.isSetSessionCookie() ? session.getSessionCookie() : new SessionCookieConfigType();
        return new Object[] {session.getTimeout(), session.getMaxSessionCount(), session.getShared(),
                session.getReloadPersistent(), tracking.getCookie(), tracking.getUrl(), tracking.getSsl(),
                cookie.getCookieName(), cookie.getUrlCookieName(), cookie.getVersion(), cookie.getDomain(),
                cookie.getPath(), cookie.getMaxAge(), cookie.getSecure(), cookie.getHttpOnly(),
                cookie.getSameSite().value(), cookie.getComment()};
    }

    private static Object[] values(SessionClusterConfigType config) {
        // The same fallback applies at each level: the trigger is taken from the passivation
        // object, which may itself be a fresh default, so a config with no passivation still
        // yields 19 values.
        JeusLoginManagerType loginManager = config.isSetJeusLoginManager() ? config.getJeusLoginManager() : new JeusLoginManagerType();
        PassivationType passivation = config.isSetPassivation() ? config.getPassivation() : new PassivationType();
        PassivationTriggerType trigger = passivation.isSetTrigger() ? passivation.getTrigger() : new PassivationTriggerType();
        // Element order must match CLUSTER_CONFIG row by row.
        return new Object[] {config.getReservedThreadNum(), config.getConnectTimeout(), config.getReadTimeout(),
                config.getBackupLevel().value(), config.getFailoverDelay(), config.getFailoverStrategy().value(),
                config.getRestartDelay(), loginManager.getPrimary(), loginManager.getSecondary(),
                passivation.getFilePath(), trigger.getTimeout(), trigger.getCountThreshold(),
                trigger.getMemoryThreshold(), passivation.getSingleFolderFileLimit(), passivation.getRatio(),
                config.getAllowFailBack(), config.getIgnoreFlowControl(), config.getBackupUnitSize(),
                config.getBackupQueueSize()};
    }
}
