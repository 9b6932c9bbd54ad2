/*
 * Collects session, thread pool, request and memory statistics from the management MBeans of a
 * server's web engine and returns them as tables rendered by the table template. run resolves the
 * target server and its web engine MBean, then picks which sections to build from mutually
 * exclusive flags, and builds all of them when no flag is given. Each section helper reads an
 * MBean's stats into a map keyed by the display column names, then walks a column array so that
 * the row values follow the header order. The context option narrows request statistics to
 * per-servlet figures for one web context and is accepted only together with the request flag.
 */
package jeus.tool.console.command.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;

import jeus.management.j2ee.WebModuleMBean;
import jeus.management.j2ee.servlet.ServletInfo;
import jeus.management.j2ee.servlet.SessionContainerMoMBean;
import jeus.management.j2ee.servlet.SessionContainerStatsImpl;
import jeus.management.j2ee.servlet.SessionRouterStatsImpl;
import jeus.management.j2ee.servlet.ThreadPoolMoMBean;
import jeus.management.j2ee.servlet.ThreadPoolStatsImpl;
import jeus.management.j2ee.servlet.WebEngineMoMBean;
import jeus.management.j2ee.servlet.WebEngineStatsImpl;
import jeus.management.j2ee.servlet.WebModuleStatsImpl;
import jeus.sessionmanager.distributed.DistributedSessionServerInfo;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_SessionCommands;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;
import jeus.tool.console.template.TableTemplate;
import jeus.tool.console.util.ConsoleUtil;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class ShowWebStatisticsCommand extends AbstractSessionCommand {
	// command options
	private static final String OPTION_SHORT_SESSION = "s";
	private static final String OPTION_SHORT_THREAD = "t";
	private static final String OPTION_SHORT_REQUEST = "r";
	private static final String OPTION_SHORT_MEMORY = "m";

	/**
	 * Long option names pair with the one-letter forms above; run tests only the one-letter forms,
	 * which commons-cli also reports as present when the long form is typed.
	 */
	private static final String OPTION_NAME_SESSION = "session";
	private static final String OPTION_NAME_THREAD = "thread";
	private static final String OPTION_NAME_REQUEST = "request";
	private static final String OPTION_NAME_MEMORY = "memory";

	/**
	 * Help texts for the four statistic flags, resolved once when the class loads.
	 */
	private static final String OPTION_DES_SESSION = getMessage(JeusMessage_SessionCommands.StatsCommand_101001);
	private static final String OPTION_DES_THREAD = getMessage(JeusMessage_SessionCommands.StatsCommand_101002);
	private static final String OPTION_DES_REQUEST = getMessage(JeusMessage_SessionCommands.StatsCommand_101003);
	private static final String OPTION_DES_MEMORY = getMessage(JeusMessage_SessionCommands.StatsCommand_101004);

	/* session statistic constants */
	private static final String D_SESSION_NAME = getMessage(JeusMessage_SessionCommands.StatsCommand_101104);
	private static final String D_SESSION_ACTIVE = getMessage(JeusMessage_SessionCommands.StatsCommand_101105);
	private static final String D_SESSION_PASSIVATE = getMessage(JeusMessage_SessionCommands.StatsCommand_101106);
	private static final String D_SESSION_BACKUP_NAME = getMessage(JeusMessage_SessionCommands.StatsCommand_101108);
	private static final String D_SESSION_BACKUP = getMessage(JeusMessage_SessionCommands.StatsCommand_101109);
	private static final String D_SESSION_PASSIVATE_BACKUP = getMessage(JeusMessage_SessionCommands.StatsCommand_101110);
	/**
	 * Header row of the distributed session table. getSessionResult fills each container's first
	 * row from these three keys and adds a second backup row under the same headers, so the backup
	 * figures share the active and passivated columns.
	 */
	private static final String[] COLUMNS_D_SESSION = new String[] { D_SESSION_NAME, D_SESSION_ACTIVE, D_SESSION_PASSIVATE };

	/**
	 * These read the same message keys as D_SESSION_NAME and D_SESSION_ACTIVE. That lets
	 * getStandSessionInfo, which stores values under these names, and COLUMNS_S_SESSION, which
	 * lists the D_ names, refer to the same map entries.
	 */
	private static final String S_SESSION_NAME = getMessage(JeusMessage_SessionCommands.StatsCommand_101104);
	private static final String S_SESSION_ACTIVE = getMessage(JeusMessage_SessionCommands.StatsCommand_101105);
	private static final String[] COLUMNS_S_SESSION = new String[] { D_SESSION_NAME, D_SESSION_ACTIVE };

	/* thread statistic constants */
	private static final String THREADPOOL_NAME = getMessage(JeusMessage_SessionCommands.StatsCommand_101202);
	private static final String THREADPOOL_CURRENT_COUNT = getMessage(JeusMessage_SessionCommands.StatsCommand_101203);
	private static final String THREADPOOL_MIN_COUNT = getMessage(JeusMessage_SessionCommands.StatsCommand_101206);
	private static final String THREADPOOL_MAX_COUNT = getMessage(JeusMessage_SessionCommands.StatsCommand_101204);
	private static final String THREAD_QUEUE_COUNT = getMessage(JeusMessage_SessionCommands.StatsCommand_101205);
	private static final String THREAD_AVERAGE_COUNT = getMessage(JeusMessage_SessionCommands.StatsCommand_101207);
	private static final String THREAD_REAL_MAX_COUNT = getMessage(JeusMessage_SessionCommands.StatsCommand_101208);
	/**
	 * Column order here is both the header order and the order in which getThreadResult reads
	 * values from the map built by getThreadInfo, so every name must be a key that getThreadInfo
	 * puts.
	 */
	private static final String[] COLUMNS_THREAD = new String[] { THREADPOOL_NAME, THREADPOOL_CURRENT_COUNT, THREADPOOL_MIN_COUNT,
			THREADPOOL_MAX_COUNT, THREAD_QUEUE_COUNT, THREAD_AVERAGE_COUNT, THREAD_REAL_MAX_COUNT };

	/* request statistic constants */
	// request in context view
	private static final String REQUEST_CONTEXT = getMessage(JeusMessage_SessionCommands.StatsCommand_101302);
	private static final String REQUEST_TOTAL = getMessage(JeusMessage_SessionCommands.StatsCommand_101303);
	private static final String REQUEST_SUCCESSFULL_COUNT = getMessage(JeusMessage_SessionCommands.StatsCommand_101306);
	private static final String REQUEST_PROCESSING_TIME = getMessage(JeusMessage_SessionCommands.StatsCommand_101304);
	private static final String REQUEST_PROCESSING_AVERAGE = getMessage(JeusMessage_SessionCommands.StatsCommand_101305);
	private static final String REQUEST_ASYNC_PROCESSING_COUNT = getMessage(JeusMessage_SessionCommands.StatsCommand_101309);

	/**
	 * Headers for the per-context table and the keys getContextRequestInfo fills; the asynchronous
	 * processing column appears only in this view, not in the servlet view.
	 */
	private static final String[] COLUMNS_CTX_REQUEST = new String[] { REQUEST_CONTEXT, REQUEST_TOTAL, REQUEST_SUCCESSFULL_COUNT,
			REQUEST_PROCESSING_TIME, REQUEST_PROCESSING_AVERAGE, REQUEST_ASYNC_PROCESSING_COUNT };

	// request in servlet view
	private static final String REQUEST_SERVLET_NAME = getMessage(JeusMessage_SessionCommands.StatsCommand_101302);
	/**
	 * The servlet view reuses the total, success, time and average headers, but
	 * getServletRequestResult builds its rows by position, so this array's order must match the
	 * order in which values are added there.
	 */
	private static final String[] COLUMNS_SERVLET_REQUEST = new String[] { REQUEST_SERVLET_NAME, REQUEST_TOTAL, REQUEST_SUCCESSFULL_COUNT,
			REQUEST_PROCESSING_TIME, REQUEST_PROCESSING_AVERAGE };

	/* memory statistic constants */
	private static final String MEMORY_TOTAL = getMessage(JeusMessage_SessionCommands.StatsCommand_101402);
	private static final String MEMORY_FREE = getMessage(JeusMessage_SessionCommands.StatsCommand_101403);
	/**
	 * Headers of the single-row memory table, also used as the keys getMemoryInfo fills.
	 */
	private static final String[] COLUMNS_MEMORY = new String[] { MEMORY_TOTAL, MEMORY_FREE };

	/**
	 * The server selector is offered only when the console is connected to an admin server, and
	 * the context option is always offered. The four statistic flags sit in one OptionGroup, so
	 * commons-cli rejects a command line that gives more than one of them.
	 */
	@Override
	public Options getOptions() {
		Options options = new Options();
		if (isAdminServer()) {
			options.addOption(OPTION_SERVER);
		}
		options.addOption(OPTION_CONTEXT);
		OptionGroup optionGroup = new OptionGroup();
		optionGroup.addOption(new Option(OPTION_SHORT_SESSION, OPTION_NAME_SESSION, false, OPTION_DES_SESSION));
		optionGroup.addOption(new Option(OPTION_SHORT_THREAD, OPTION_NAME_THREAD, false, OPTION_DES_THREAD));
		optionGroup.addOption(new Option(OPTION_SHORT_REQUEST, OPTION_NAME_REQUEST, false, OPTION_DES_REQUEST));
		optionGroup.addOption(new Option(OPTION_SHORT_MEMORY, OPTION_NAME_MEMORY, false, OPTION_DES_MEMORY));
		options.addOptionGroup(optionGroup);
		return options;
	}

	/**
	 * The permission checked for this command is its own name, show-web-statistics.
	 */
	@Override
	public String getSecurity() {
		return getName();
	}

	/**
	 * With no flag, all four sections are built in the order session, thread, request, memory;
	 * with one flag, only that section is built. For example, -r alone gives the per-context
	 * request table, while -r with a context value gives the per-servlet table for that context
	 * instead.
	 */
	@Override
	public Result run(CommandLine cli, ConsoleContext consoleContext) throws CommandException {
		// Context only narrows request statistics, so giving it without -r is refused before any
		// server call is made.
		if (!cli.hasOption(OPTION_SHORT_REQUEST) && cli.hasOption("context")) {
			throw new CommandException(getMessage(JeusMessage_SessionCommands.StatsCommand_101310));
		}

		Result result = new Result();
		List<TabularData> tables = new ArrayList<TabularData>();
		result.setData(tables);
		String targetServer = getTargetName(cli);
		try {
			// The web engine MBean supplies the engine name used in table titles and is passed to
			// the request and memory helpers. A failure here or in any helper falls to the catch
			// below.
			WebEngineMoMBean webEngineMBean = getWebEngineMBean(targetServer);
			String WebEngineName = webEngineMBean.getObjectName().getKeyProperty("name");
			// all stays true only when neither a statistic flag nor a context was given.
			boolean all = true;
			if (cli.hasOption(OPTION_SHORT_SESSION) || //
					cli.hasOption(OPTION_SHORT_MEMORY) || //
					cli.hasOption(OPTION_SHORT_THREAD) || //
					cli.hasOption(OPTION_SHORT_REQUEST) || //
					cli.hasOption("context")) {
				all = false;
			}

			if (all || cli.hasOption(OPTION_SHORT_SESSION)) { // session statistics
				// Session statistics can yield more than one table, one per container kind, hence
				// addAll.
				tables.addAll(getSessionResult(targetServer, WebEngineName));
			}
			if (all || cli.hasOption(OPTION_SHORT_THREAD)) { // thread statistics
				tables.add(getThreadResult(targetServer, WebEngineName));
			}
			// Without a context this adds the per-context request table; with a context, only the
			// servlet table for that context is added.
			if (all || (cli.hasOption(OPTION_SHORT_REQUEST) && !cli.hasOption("context"))) { // request statistics
				tables.add(getRequestResult(webEngineMBean, targetServer));
			} else {
				if (cli.hasOption(OPTION_SHORT_REQUEST) && cli.hasOption("context")) { // servlet statistic
					tables.add(getServletRequestResult(webEngineMBean, targetServer, cli.getOptionValue("context")));
				}
			}
			if (all || cli.hasOption(OPTION_SHORT_MEMORY)) { // memory statistics
				tables.add(getMemoryResult(webEngineMBean, WebEngineName));
			}
		} catch (Throwable t) {
			handleThrowable(t);
		}

		result.setTemplate(TableTemplate.class.getName());
		return result;
	}

	/**
	 * Looks up the named context on the web engine and throws a CommandException when the engine
	 * reports no such context. It then proxies the context's module MBean over the target server's
	 * connection and adds one row per servlet, in the iteration order of the snapshot map.
	 */
	private TabularData getServletRequestResult(WebEngineMoMBean webEngineMBean, String targetName, String WEBContext) throws IOException, CommandException {
		ObjectName name = webEngineMBean.getContextByName(WEBContext);
		if (name == null)
			throw new CommandException(getMessage(JeusMessage_SessionCommands.StatsCommand_101308));

		MBeanServerConnection connection = getMBeanServerConnection(targetName);
		// The false argument makes a plain proxy that does not implement NotificationBroadcaster.
		WebModuleMBean webModuleMBean = MBeanServerInvocationHandler.newProxyInstance(connection, name, WebModuleMBean.class,
				false);
		Map<String, ServletInfo> servletsSnapshot = webModuleMBean.getServlets();

		TabularData table = new TabularData();
		table.setTitle(getMessage(JeusMessage_SessionCommands.StatsCommand_101307));
		table.setDisplayNames(COLUMNS_SERVLET_REQUEST);
		// add entries
		for (Map.Entry<String, ServletInfo> entry : servletsSnapshot.entrySet()) {
			String servletName = entry.getKey();
			ServletInfo servletInfo = entry.getValue();

			List<String> row = new ArrayList<String>();
			row.add(servletName);
			row.add(ConsoleUtil.toString(Long.valueOf(servletInfo.getTotalRequestCount())));
			int successfulRequestCount = servletInfo.getSuccessfulRequestCount();
			row.add(ConsoleUtil.toString(Integer.valueOf(successfulRequestCount)));
			row.add(ConsoleUtil.toString(Long.valueOf(servletInfo.getTotalSuccessfulProcessingTime())));

			// Stays 0 when no request succeeded, which keeps the division below from dividing by
			// zero. The division is done in integer arithmetic before widening to double, so a
			// total of 1000 over 3 successes yields 333.0, not 333.33.
			double avgTime = 0;
			if (successfulRequestCount > 0) {
				avgTime = (servletInfo.getTotalSuccessfulProcessingTime() / successfulRequestCount);
			}
			row.add(ConsoleUtil.toString(Double.valueOf(avgTime)));

			table.addRow(row);
		}

		return table;
	}

	/**
	 * Builds one row per web module of the engine, reading each row from getContextRequestInfo by
	 * walking COLUMNS_CTX_REQUEST so the values line up with the headers. When the module list is
	 * null or empty, the headers are replaced by a single column holding a message in one row.
	 */
	private TabularData getRequestResult(WebEngineMoMBean webEngineMoMBean, String targetName) throws Exception {
		TabularData table = new TabularData();
		table.setTitle(getMessage(JeusMessage_SessionCommands.StatsCommand_101301));
		table.setDisplayNames(COLUMNS_CTX_REQUEST);
		List<WebModuleMBean> webModuleMBeanList = getWebModuleMBeans(webEngineMoMBean, targetName);
		if (webModuleMBeanList != null && !webModuleMBeanList.isEmpty()) {
			// add entries for all context
			for (WebModuleMBean ctxMBean : webModuleMBeanList) {
				Map<String, Object> requestInfo = getContextRequestInfo(ctxMBean);
				ArrayList row = new ArrayList();

				for (String columnName : COLUMNS_CTX_REQUEST) {
					row.add(getStringResult(requestInfo, columnName));
				}

				table.addRow(row);
			}
		} else {
			table.setDisplayNames(new String[] { getMessage(JeusMessage_SessionCommands.StatsCommand_101113) });
			table.addRow(new Object[] { getMessage(JeusMessage_SessionCommands.General_07) });
		}
		return table;
	}

	// values are keyed by the column names of COLUMNS_CTX_REQUEST
	private Map<String, Object> getContextRequestInfo(WebModuleMBean ctxMBean) {
		// Time and average values get a space and the General_10 text appended, so they enter the
		// map as strings, while the counts stay numeric.
		Map<String, Object> requestInfo = new HashMap<String, Object>();
		String counts = " " + getMessage(JeusMessage_SessionCommands.General_10);

		// The cast requires the module to report a WebModuleStatsImpl; any other stats type throws
		// ClassCastException here.
		WebModuleStatsImpl stats = (WebModuleStatsImpl) ctxMBean.getstats();
		long requestCount = stats.getRequestCount().getCount();
		long sucessfulRequestCount = stats.getSuccessfulRequestCount().getCount();
		long totalTime = stats.getProcessingTime().getCount();

		// Same integer division as in the servlet view: 900 over 4 successful requests gives
		// 225.0, and zero successes leave 0.
		double avgTime = 0;
		if (sucessfulRequestCount > 0) {
			avgTime = (totalTime / sucessfulRequestCount);
		}

		long asyncProcessingCount = stats.getAsynchronousProcessingCount().getCount();

		requestInfo.put(REQUEST_CONTEXT, ctxMBean.getContextName());
		requestInfo.put(REQUEST_TOTAL, requestCount);
		requestInfo.put(REQUEST_SUCCESSFULL_COUNT, sucessfulRequestCount);
		requestInfo.put(REQUEST_PROCESSING_TIME, totalTime + counts);
		requestInfo.put(REQUEST_PROCESSING_AVERAGE, avgTime + counts);
		requestInfo.put(REQUEST_ASYNC_PROCESSING_COUNT, asyncProcessingCount);

		return requestInfo;
	}

	/**
	 * Produces exactly one row, in a table titled with the engine name, from the two values of
	 * getMemoryInfo taken in COLUMNS_MEMORY order.
	 */
	private TabularData getMemoryResult(WebEngineMoMBean webEngineMBean, String WebEngineName) throws Exception {
		TabularData table = new TabularData();
		table.setTitle(getMessage(JeusMessage_SessionCommands.StatsCommand_101401, new Object[] { WebEngineName }));
		table.setDisplayNames(COLUMNS_MEMORY);

		Map<String, Object> memoryInfo = getMemoryInfo(webEngineMBean);
		ArrayList row = new ArrayList();

		for (String columnName : COLUMNS_MEMORY) {
			row.add(getStringResult(memoryInfo, columnName));
		}

		table.addRow(row);
		return table;
	}

	/**
	 * Reads total and free memory from the web engine's stats and appends a space and the
	 * General_11 text to each, so both values are strings.
	 */
	private Map<String, Object> getMemoryInfo(WebEngineMoMBean webEngineMBean) {
		WebEngineStatsImpl stats = (WebEngineStatsImpl) webEngineMBean.getstats();
		String bytes = " " + getMessage(JeusMessage_SessionCommands.General_11);
		long totalMem = stats.getTotalMemory().getCount();
		long freeMem = stats.getFreeMemory().getCount();

		Map<String, Object> memoryInfo = new HashMap<String, Object>();
		memoryInfo.put(MEMORY_TOTAL, totalMem + bytes);
		memoryInfo.put(MEMORY_FREE, freeMem + bytes);

		return memoryInfo;
	}

	/**
	 * Adds one row per thread pool returned for the target server, in a table titled with the
	 * engine name. When no pool is returned, the table shows a single column holding the
	 * General_28 message.
	 */
	private TabularData getThreadResult(String targetName, String WebEngineName) throws Exception {
		TabularData table = new TabularData();
		table.setTitle(getMessage(JeusMessage_SessionCommands.StatsCommand_101201, new Object[] { WebEngineName }));

		List<ThreadPoolMoMBean> threadPoolMoMBeanList = getThreadMoMBeans(targetName);
		if (threadPoolMoMBeanList != null && !threadPoolMoMBeanList.isEmpty()) {
			for (ThreadPoolMoMBean threadPoolMoMBean : threadPoolMoMBeanList) {
				Map<String, Object> threadInfo = getThreadInfo(threadPoolMoMBean);
				table.setDisplayNames(COLUMNS_THREAD);

				ArrayList row = new ArrayList();
				for (String columnName : COLUMNS_THREAD) {
					row.add(getStringResult(threadInfo, columnName));
				}
				table.addRow(row);
			}
		} else {
			table.setDisplayNames(new String[] { getMessage(JeusMessage_SessionCommands.StatsCommand_101113) });
			table.addRow(new Object[] { getMessage(JeusMessage_SessionCommands.General_28) });
		}

		return table;
	}

	/**
	 * Maps each COLUMNS_THREAD header to its value: the pool name from the ObjectName's name key,
	 * and six counts from the pool's stats, which the cast requires to be a ThreadPoolStatsImpl.
	 */
	private Map<String, Object> getThreadInfo(ThreadPoolMoMBean threadPoolMoMBean) {
		ThreadPoolStatsImpl stats = (ThreadPoolStatsImpl) threadPoolMoMBean.getstats();

		Map<String, Object> threadInfo = new HashMap<String, Object>();
		threadInfo.put(THREADPOOL_NAME, threadPoolMoMBean.getObjectName().getKeyProperty("name"));
		threadInfo.put(THREADPOOL_CURRENT_COUNT, stats.getAllThreadCount().getCount());
		threadInfo.put(THREADPOOL_MIN_COUNT, stats.getMinThreadCount().getCount());
		threadInfo.put(THREADPOOL_MAX_COUNT, stats.getMaxThreadCount().getCount());
		threadInfo.put(THREAD_QUEUE_COUNT, stats.getWaitQueueCount().getCount());
		threadInfo.put(THREAD_AVERAGE_COUNT, stats.getAverageThreadCount().getCount());
		threadInfo.put(THREAD_REAL_MAX_COUNT, stats.getRealMaxThreadCount().getCount());

		return threadInfo;
	}

	/**
	 * Returns a single message table when the server has no session containers. Otherwise it
	 * splits the containers into standard and distributed lists and returns up to two tables,
	 * standard first. A container of any other type stops the split and returns only a message
	 * table, so no statistics are shown for the other containers.
	 */
	private List<TabularData> getSessionResult(String targetName, String WebEngineName) throws Exception {
		List<TabularData> tables = new ArrayList<TabularData>();
		List<SessionContainerMoMBean> sessionContainerMoMBeanList = getSessionContainerMoMBeanList(targetName);
		if (sessionContainerMoMBeanList == null || sessionContainerMoMBeanList.isEmpty()) {
			TabularData table = new TabularData();
			table.setTitle(getMessage(JeusMessage_SessionCommands.StatsCommand_101101, new Object[] { WebEngineName }));
			table.setDisplayNames(new String[] { getMessage(JeusMessage_SessionCommands.StatsCommand_101113) });
			table.addRow(new Object[] { getMessage(JeusMessage_SessionCommands.General_07) });
			tables.add(table);
			return tables;
		}
		List<SessionContainerMoMBean> standardContainers = new ArrayList<SessionContainerMoMBean>();
		List<SessionContainerMoMBean> distributedContainers = new ArrayList<SessionContainerMoMBean>();

		for (SessionContainerMoMBean sessionContainerMoMBean : sessionContainerMoMBeanList) {
			// Tables are added only after this loop, so the early return below leaves the message
			// table as the only entry in the list.
			int type = sessionContainerMoMBean.getContainerType();
			if (type == SessionContainerMoMBean.STANDARD) { // standard container
				standardContainers.add(sessionContainerMoMBean);
			} else if (type == SessionContainerMoMBean.DISTRIBUTED) { // distributed container
				distributedContainers.add(sessionContainerMoMBean);
			} else {
				TabularData table = new TabularData();
				table.setTitle(getMessage(JeusMessage_SessionCommands.StatsCommand_101101, new Object[] { WebEngineName }));
				table.setDisplayNames(new String[] { getMessage(JeusMessage_SessionCommands.General_08) });
				table.addRow(new Object[] { getMessage(JeusMessage_SessionCommands.General_06) });
				tables.add(table);
				return tables;
			}
		}

		if (!standardContainers.isEmpty()) {
			TabularData table = new TabularData();
			table.setTitle(getMessage(JeusMessage_SessionCommands.StatsCommand_101102, new Object[] { WebEngineName }));
			table.setDisplayNames(COLUMNS_S_SESSION);

			for (SessionContainerMoMBean standardMoMBean : standardContainers) {
				Map<String, Object> sessionInfo = getStandSessionInfo(standardMoMBean);
				ArrayList row = new ArrayList();
				for (String columnName : COLUMNS_S_SESSION) {
					row.add(getStringResult(sessionInfo, columnName));
				}

				table.addRow(row);
			}
			tables.add(table);
		}

		if (!distributedContainers.isEmpty()) {
			TabularData table = new TabularData();

			table.setTitle(getMessage(JeusMessage_SessionCommands.StatsCommand_101103, new Object[] { WebEngineName }));
			table.setDisplayNames(COLUMNS_D_SESSION);

			for (SessionContainerMoMBean distributedMoMBean : distributedContainers) {
				Map<String, Object> sessionInfo = getDistSessionInfo(distributedMoMBean);
				// Values go in exactly as the map holds them, without getStringResult. Each
				// container adds two rows, its own row followed by the backup row, so the table
				// has twice as many rows as there are distributed containers.
				ArrayList row1 = new ArrayList();
				ArrayList row2 = new ArrayList();

				row1.add(sessionInfo.get(D_SESSION_NAME));
				row1.add(sessionInfo.get(D_SESSION_ACTIVE));
				row1.add(sessionInfo.get(D_SESSION_PASSIVATE));

				// second row holds the backup session counts
				row2.add(getMessage(JeusMessage_SessionCommands.StatsCommand_101112));
				row2.add(sessionInfo.get(D_SESSION_BACKUP));
				row2.add(sessionInfo.get(D_SESSION_PASSIVATE_BACKUP));

				table.addRow(row1);
				table.addRow(row2);
			}
			tables.add(table);
		}

		return tables;
	}

	/**
	 * Combines three sources: the manager scope from the distributed server info, the valid and
	 * valid-backup counts from the container MBean, and the passivated counts from its stats,
	 * which the cast requires to be a SessionRouterStatsImpl.
	 */
	private Map<String, Object> getDistSessionInfo(SessionContainerMoMBean sessionContainerMoMBean) {
		SessionRouterStatsImpl stats = (SessionRouterStatsImpl) sessionContainerMoMBean.getstats();
		DistributedSessionServerInfo info = sessionContainerMoMBean.getDistributedServerInfo();

		Map<String, Object> sessionInfo = new HashMap<String, Object>();
		sessionInfo.put(D_SESSION_NAME, info.getManagerScope());
		sessionInfo.put(D_SESSION_ACTIVE, sessionContainerMoMBean.getValidSessionCount());
		sessionInfo.put(D_SESSION_PASSIVATE, stats.getPassivatedSessionCount().getCount());
		sessionInfo.put(D_SESSION_BACKUP, sessionContainerMoMBean.getValidBackupSessionCount());
		sessionInfo.put(D_SESSION_PASSIVATE_BACKUP, stats.getPassivatedBackupSessionCount().getCount());
		sessionInfo.put(D_SESSION_BACKUP_NAME, info.getBackupName());

		return sessionInfo;
	}

	/**
	 * The name comes from the container's ObjectName name key and the active count from the MBean
	 * itself; only these two keys are filled, which is all that COLUMNS_S_SESSION reads.
	 */
	private Map<String, Object> getStandSessionInfo(SessionContainerMoMBean sessionContainerMoMBean) {
		SessionContainerStatsImpl stats = (SessionContainerStatsImpl) sessionContainerMoMBean.getstats();

		Map<String, Object> sessionInfo = new HashMap<String, Object>();
		sessionInfo.put(S_SESSION_NAME, sessionContainerMoMBean.getObjectName().getKeyProperty("name"));
		sessionInfo.put(S_SESSION_ACTIVE, sessionContainerMoMBean.getValidSessionCount());

		return sessionInfo;
	}

	/**
	 * Shorter names the console also accepts for this command.
	 */
	@Override
	public String[] getAliases() {
		return new String[] { "webstats", "stat", "st" };
	}

	/**
	 * Primary command name, which getSecurity also returns as the permission name.
	 */
	@Override
	public String getName() {
		return "show-web-statistics";
	}

	@Override
	public String getSimpleDescription() {
		return getMessage(JeusMessage_SessionCommands.SessionCommands_101000);
	}
}
