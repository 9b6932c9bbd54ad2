/*
 * Runs a listener's worker threads through a WebThreadPoolExecutor, which is built from the
 * connection's thread-pool descriptor and then resized, monitored and shut down through this
 * manager. Subclasses supply newRequestProcessor, and offerRequestProcessor wraps each accepted
 * socket in one before queuing it on the executor. A periodic checkThreadPool call samples the
 * pool size into an hour-long ring buffer and has the listener manager report changes to
 * ManagerListener. That call logs size changes and prestarts core threads when the last reported
 * size falls below the configured minimum. Shutdown takes destroy first, then waitWorkerDestroy,
 * which polls until the pool is empty or the time runs out.
 */
package jeus.servlet.engine;

import java.nio.BufferOverflowException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import jeus.management.JMXUtility;
import jeus.management.j2ee.servlet.ThreadPoolStatsHolder;
import jeus.management.j2ee.servlet.ThreadStateInfo;
import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;
import jeus.servlet.engine.descriptor.ThreadStateNotifyDescriptor;
import jeus.servlet.management.ThreadPoolMoInternal;
import jeus.servlet.management.WebListenerMoInternal;
import jeus.servlet.threadpool.ThreadPoolListener;
import jeus.servlet.threadpool.ThreadPoolListenerManager;
import jeus.servlet.util.LinePrintHashSet;
import jeus.util.LeftTime;
import jeus.util.RejectedExecutionHandler;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.StuckThreadHandlingActionType;
import jeus.util.pool.ThreadPoolExecutor;
import jeus.util.pool.auto.LinkedBlockingQueue;
import jeus.util.pool.auto.ThreadPoolAutoTuningHelper;

import static jeus.servlet.logger.message.JeusMessage_WebContainer2.*;

/**
 * Wraps the web thread pool executor and
 * controls the worker threads of a listener.
 */
public abstract class ThreadPoolManager {
	protected static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.threadpool");
	protected static final JeusLogger shutdownLogger = ServletLoggers.getLogger("jeus.servlet.engine.shutdown");
	protected static final JeusLogger notifyLogger = ServletLoggers.getLogger("jeus.servlet.threadpool.notify");
	/**
	 * Read once when the class loads, and the factory receives its negation, so setting the system
	 * property to true flips the flag the thread factory gets for every pool.
	 */
	private static final boolean makeAsUserThread = Boolean.getBoolean("jeus.servlet.listenerThreadAsUserThread");

	protected final String threadPoolId;
	protected final WebContainerManager webContainerMngr;
	protected final ConnectionDescriptor connectionDescriptor;
	protected final ThreadPoolDescriptor threadPoolDescriptor;

	/**
	 * Chooses the stuck-thread action in makeWebThreadPoolExecutor and is also passed to the
	 * thread factory.
	 */
	private final boolean hasDedicatedWork;

	protected ThreadPoolMoInternal threadPoolMo;

	protected final WebThreadPoolExecutor webThreadPoolExecutor;
	private final ThreadPoolListenerManager listenerManager;
	private final ManagerListener managerListener;
	/**
	 * Stays null until the first checkThreadPool call, so statistics read before then report zero
	 * average and zero peak.
	 */
	private RingBuffer ringBuffer;

	/**
	 * Leaves the executor, the pool descriptor and both listener objects null, so on an instance
	 * built this way only members that don't reach them can be called.
	 */
	protected ThreadPoolManager(WebContainerManager wcm, ConnectionDescriptor connectionDescriptor) {
		// Used for DVT
		this.webContainerMngr = wcm;

		this.threadPoolId = "DVT";
		this.connectionDescriptor = connectionDescriptor;
		this.threadPoolDescriptor = null;
		this.webThreadPoolExecutor = null;

		this.hasDedicatedWork = false;

		listenerManager = null;
		managerListener = null;
	}

	protected ThreadPoolManager(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor,
	                            String threadNamePrefix, boolean hasDedicatedWork, RejectedExecutionHandler rejectedExecutionHandler) {
		this.webContainerMngr = webContainerManager;
		this.connectionDescriptor = connectionDescriptor;
		this.threadPoolDescriptor = connectionDescriptor.getThreadPoolDescriptor();
		this.threadPoolId = threadNamePrefix;
		this.hasDedicatedWork = hasDedicatedWork;

		// The executor is told its manager right after it is built, and the ManagerListener is
		// registered before any check runs so that it sees every reported change.
		this.webThreadPoolExecutor =
				makeWebThreadPoolExecutor(webContainerManager, connectionDescriptor, threadNamePrefix, hasDedicatedWork, rejectedExecutionHandler);
		this.webThreadPoolExecutor.setThreadPoolManager(this);

		managerListener = new ManagerListener();
		listenerManager = new ThreadPoolListenerManager(this.webThreadPoolExecutor);
		listenerManager.addListener(managerListener);
	}

	private static WebThreadPoolExecutor makeWebThreadPoolExecutor(WebContainerManager webContainerMngr,
	                                                               ConnectionDescriptor connectionDescriptor,
	                                                               String prefix,
	                                                               boolean hasDedicatedWork,
	                                                               RejectedExecutionHandler rejectedExecutionHandler) {
		ThreadPoolDescriptor tpDesc = connectionDescriptor.getThreadPoolDescriptor();


		final ThreadStateNotifyDescriptor threadStateNotifyDesc = tpDesc.getThreadStateNotifyDescriptor();

		WebThreadPoolThreadFactory tpf = new WebThreadPoolThreadFactory(prefix, !makeAsUserThread, hasDedicatedWork);

		// A maxQueue of zero or below gives an unbounded queue, and a positive value caps how many
		// tasks can wait.
		final LinkedBlockingQueue<Runnable> blockingQueue;
		final int maxQueue = tpDesc.getMaxQueue();
		if (maxQueue <= 0) {
			blockingQueue = new LinkedBlockingQueue<Runnable>();
		} else {
			blockingQueue = new LinkedBlockingQueue<Runnable>(maxQueue);
		}

		final WebThreadPoolExecutor webThreadPoolExecutor;

		// Stuck-thread handling is switched on only when a positive maximum active time is set.
		// The action then depends on two flags: with interrupting on, dedicated pools use
		// ACTION_INTERRUPT and others ACTION_ALL. With interrupting off, dedicated pools use
		// ACTION_NONE and others ACTION_IGNORE_AND_REPLACE.
		if (threadStateNotifyDesc.getMaxThreadActiveTime() > 0) {
			StuckThreadHandlingActionType stop;
			if (threadStateNotifyDesc.getInterruptThread()) {
				if (hasDedicatedWork) {
					stop = StuckThreadHandlingActionType.ACTION_INTERRUPT;
				} else {
					stop = StuckThreadHandlingActionType.ACTION_ALL;
				}
			} else {
				if (hasDedicatedWork) {
					stop = StuckThreadHandlingActionType.ACTION_NONE;
				} else {
					stop = StuckThreadHandlingActionType.ACTION_IGNORE_AND_REPLACE;
				}
			}

			webThreadPoolExecutor = new WebThreadPoolExecutor(tpDesc.getMinThreadNum(), tpDesc.getMaxThreadNum(), tpDesc.getMaxIdleTime(),
					blockingQueue, tpf, rejectedExecutionHandler,
					threadStateNotifyDesc.getMaxThreadActiveTime(),
					stop,
					webContainerMngr.getMonitoringPeriod(0));
		} else {
			webThreadPoolExecutor = new WebThreadPoolExecutor(tpDesc.getMinThreadNum(), tpDesc.getMaxThreadNum(), tpDesc.getMaxIdleTime(), blockingQueue,
					tpf, rejectedExecutionHandler);
		}

		if (tpDesc.getUseAutoTuning()) {
			final ThreadPoolAutoTuningHelper threadPoolAutoTuningHelper = new ThreadPoolAutoTuningHelper();
			final int limit = tpDesc.getLimit();
			// A limit of zero or below leaves the helper's own limit untouched.
			if (limit > 0) {
				threadPoolAutoTuningHelper.setLimit(limit);
			}

			threadPoolAutoTuningHelper.attachAutoTuner(webThreadPoolExecutor);
		}

		return webThreadPoolExecutor;
	}

	public void addThreadPoolListener(ThreadPoolListener listener) {
		listenerManager.addListener(listener);
	}

	public boolean removeThreadPoolListener(ThreadPoolListener listener) {
		return listenerManager.removeListener(listener);
	}

	/**
	 * The descriptor is updated before the executor, so getMaxThreadNum and the stuck-thread
	 * thresholds read the new value.
	 */
	public void setMaxThreadNum(int max) {
		threadPoolDescriptor.setMaxThreadNum(max);
		webThreadPoolExecutor.setMaximumPoolSize(max);
	}

	public void setMinThreadNum(int min) {
		threadPoolDescriptor.setMinThreadNum(min);
		webThreadPoolExecutor.setCorePoolSize(min);
	}

	public void setMaxIdleTime(long time) {
		threadPoolDescriptor.setMaxIdleTime(time);
		webThreadPoolExecutor.setMaxIdleTime(time);
	}

	public ThreadPoolDescriptor getThreadPoolDescriptor() {
		return threadPoolDescriptor;
	}

	public ThreadStateNotifyDescriptor getThreadStateNotifyDescriptor() {
		return threadPoolDescriptor.getThreadStateNotifyDescriptor();
	}

	public int getMaxThreadNum() {
		return threadPoolDescriptor.getMaxThreadNum();
	}

	public String getListenerId() {
		return connectionDescriptor.getListenerId();
	}

	public String getThreadPoolId() {
		return threadPoolId;
	}

	public ConnectionDescriptor getConnectionDescriptor() {
		return connectionDescriptor;
	}

	/**
	 * Shuts down the thread pool and destroys its MBean.
	 */
	public void destroy() {
		// Returning early when the executor is already shut down makes repeated calls harmless,
		// and the MBean is destroyed only if registerMBean set one.
		if (webThreadPoolExecutor.isShutdown()) {
			return;
		}

		webThreadPoolExecutor.shutdown();

		if (threadPoolMo != null) {
			threadPoolMo.destroyMBean();
		}
	}

	/**
	 * After calling {@link #destroy()},
	 * waits until all worker threads are destroyed.
	 *
	 * @param leftTime this method returns when this time has run out.
	 *                 If null, this method waits without limit.
	 */
	public void waitWorkerDestroy(LeftTime leftTime) {
		// Polls every 500 ms, interrupting idle workers each round, until the pool size reaches
		// zero or leftTime runs out. An interrupt during the sleep replaces leftTime with a zero
		// LeftTime, so the loop ends at the next time check. The pool is checked under this
		// object's monitor, and that monitor is released before the sleep.
		while (true) {
			synchronized (this) {
				if (removeDeadWorkersAndGetRemainedNumber() <= 0) {
					if (shutdownLogger.isLoggable(_3978_LEVEL)) {
						shutdownLogger.log(_3978_LEVEL, _3978, threadPoolId);
					}

					return;
				}
			}

			if (leftTime != null && leftTime.leftTime() <= 0) {
				return;
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException ie) {
				leftTime = new LeftTime(0);
			} finally {
				if (leftTime != null) {
					leftTime.check();
				}
			}
		}
	}

	/**
	 * Interrupting idle workers lets them leave the pool, and the returned size counts every
	 * worker still present, busy ones included.
	 */
	private int removeDeadWorkersAndGetRemainedNumber() {
		webThreadPoolExecutor.interruptIdleWorkers();
		return webThreadPoolExecutor.getPoolSize();
	}

	public void createPool() throws ContainerException {
		webThreadPoolExecutor.prestartAllCoreThreads();
	}

	public Collection<ThreadStateInfo> getThreadState(int mode) {
		// Each worker in the snapshot is cast to WebThread, and a failure on one thread is printed
		// and skipped so that the rest are still collected.
		final LinePrintHashSet col = new LinePrintHashSet();
		final Set<Thread> currentThreads = webThreadPoolExecutor.getWorkerThreadsSnapshot();
		for (Thread worker : currentThreads) {
			try {
				final WebThread webThread = (WebThread) worker;
				col.add(webThread.getThreadStateInfo(mode));
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}

		return col;
	}

	public final void checkThreadPool() {
		if (isShutdown()) {
			return;
		}

		if (ringBuffer == null) {
			// The check period is in milliseconds, and the ring buffer holds one hour of samples.
			// For example, a 60000 ms period is 60 s, which gives 3600 / 60 = 60 slots. The buffer
			// is created lazily on the first check and keeps that size afterwards.
			// A period under a second counts as one second, and one over an hour gives one slot.
			final long period = Math.max(1, webContainerMngr.getWebContainerDescriptor().getContainerMonitorDescriptor().getThreadPoolCheckPeriod() / 1000); // mili-second to second
			ringBuffer = new RingBuffer((int) Math.max(1, 3600 / period)); // 1-hour(3600 sec) check
		}

		// The current pool size is recorded on every check, and the listener manager is then asked
		// to report changes to the registered listeners.
		ringBuffer.add(webThreadPoolExecutor.getPoolSize());

		listenerManager.checkThreadPool();

		// isPoolSizeChanged clears its flag, so one reported change is logged once. A negative
		// delta goes in the removed slot and a positive one in the added slot. For example, a
		// delta of -3 logs 3 removed and 0 added.
		if (managerListener.isPoolSizeChanged()) {
			if (logger.isLoggable(_3321_LEVEL)) {
				logger.log(_3321_LEVEL, _3321, new Object[]{
						threadPoolId, managerListener.poolSize,
						managerListener.stuckCount,
						(managerListener.deltaStuckCount > 0) ? managerListener.deltaStuckCount : 0,
						(managerListener.deltaPoolSize < 0) ? -managerListener.deltaPoolSize : 0,
						(managerListener.deltaPoolSize > 0) ? managerListener.deltaPoolSize : 0
				});
			}
		}

		// This uses the size last reported to ManagerListener, which is 0 until the first report,
		// so a positive minimum makes the first check prestart the core threads.
		restoreMininumThreads(managerListener.poolSize);
	}

	void restoreMininumThreads(int currentPoolSize) {
		// Nothing happens at or above the minimum, and below it every missing core thread is
		// started.
		if (currentPoolSize < threadPoolDescriptor.getMinThreadNum()) {
			webThreadPoolExecutor.prestartAllCoreThreads();
		}
	}

	public void registerMBean(WebListenerMoInternal listenerMo) {
		if (listenerMo == null) {
			return;
		}

		// A failure is printed and threadPoolMo keeps its previous value, so destroy skips MBean
		// cleanup if no MBean was ever created.
		try {
			threadPoolMo = (ThreadPoolMoInternal) ThreadPoolMoInternal.createMBean(JMXUtility.toMbeanName(threadPoolId), listenerMo.getObjectName(), this);
			threadPoolMo.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the holder in place from live executor counts and the ring buffer, and returns the
	 * same holder.
	 */
	public ThreadPoolStatsHolder updateStats(ThreadPoolStatsHolder stats) {
		stats.getActiveThreadCount().setValue(webThreadPoolExecutor.getActiveCount());
		stats.getBlockThreadCount().setValue(webThreadPoolExecutor.getStuckWorkersCount());
		stats.getAllThreadCount().setValue(webThreadPoolExecutor.getPoolSize());
		stats.getMinThreadCount().setValue(webThreadPoolExecutor.getCorePoolSize());
		stats.getMaxThreadCount().setValue(webThreadPoolExecutor.getMaximumPoolSize());
		stats.getWaitQueueCount().setValue(webThreadPoolExecutor.getQueue().size());

		stats.getAverageThreadCount().setValue((ringBuffer != null) ? ringBuffer.average() : 0);
		stats.getRealMaxThreadCount().setValue((ringBuffer != null) ? ringBuffer.getMaxCount() : 0);

		return stats;
	}

	public void clearStats() {
	}

	public WebContainerManager getWebContainerManager() {
		return webContainerMngr;
	}

	public void offerProcessor(Runnable processor) {
		webThreadPoolExecutor.execute(processor);
	}

	public void offerRequestProcessor(ServletSocket socket) {
		// A null socket is ignored, so no processor is created or queued.
		if (socket == null) {
			return;
		}

		RequestProcessor runnable = newRequestProcessor(socket);
		webThreadPoolExecutor.execute(runnable);
	}

	abstract public RequestProcessor newRequestProcessor(ServletSocket socket);

	public boolean interruptThread(long id) {
		return webThreadPoolExecutor.interruptWorker(id, true);
	}

	public void interruptAllThreads() {
		Set<Thread> workerThreadsSnapshot = webThreadPoolExecutor.getWorkerThreadsSnapshot();
		for (Thread thread : workerThreadsSnapshot) {
			thread.interrupt();
		}
	}

	public void preventThreadLocalLeak() {
		Set<Thread> workerThreadsSnapshot = webThreadPoolExecutor.getWorkerThreadsSnapshot();
		for (Thread thread : workerThreadsSnapshot) {
			if (thread instanceof WebThread) {
				((WebThread)thread).setNeededThreadLocalRemove(true);
			}
		}
	}

	/**
	 * The executor fills the two one-element arrays as output slots for the thread's name and
	 * state. The result is null when no stack trace comes back for that id.
	 */
	public String getThreadStackTrace(final long id) {
		String[] threadName = new String[1];
		Thread.State[] threadState = new Thread.State[1];
		StackTraceElement[] stackTraceElements = webThreadPoolExecutor.getStackTrace(id, threadState, threadName);
		if (stackTraceElements != null && stackTraceElements.length > 0) {
			return ManagedThreadPoolFactory.convertStackTraceElementsToString(id, threadName[0], threadState[0], stackTraceElements);
		} else {
			return null;
		}
	}

	public Map<Long, String> getStackTraceOfAllThreads() {
		Map<Long, String> stackTraces = new HashMap<Long, String>();

		Set<Thread> workerThreadsSnapshot = webThreadPoolExecutor.getWorkerThreadsSnapshot();
		for (Thread thread : workerThreadsSnapshot) {
			final Thread t = thread;
			// The stack trace is read inside doPrivileged, so the call runs with this code's
			// permissions under a security manager. Entries are keyed by thread id.
			final StackTraceElement[] stackTrace = AccessController.doPrivileged(new PrivilegedAction<StackTraceElement[]>() {
				@Override
				public StackTraceElement[] run() {
					return t.getStackTrace();
				}
			});
			stackTraces.put(thread.getId(),
					ManagedThreadPoolFactory.convertStackTraceElementsToString(t.getId(), t.getName(), t.getState(), stackTrace));
		}

		return stackTraces;
	}

	public boolean isShutdown() {
		return webThreadPoolExecutor.isShutdown();
	}

	public boolean checkInterruptedUnderMainLock() {
		return webThreadPoolExecutor.checkInterruptedUnderMainLock();
	}

	public Executor getWebThreadPoolExecutor() {
		return webThreadPoolExecutor;
	}

	public boolean isHasDedicatedWork() {
		return hasDedicatedWork;
	}

	/**
	 * Keeps the latest pool size, stuck count and their deltas for checkThreadPool, and forwards
	 * every event to an EmailNotifyListener.
	 */
	private class ManagerListener implements ThreadPoolListener {
		private EmailNotifyListener emailNotify = new EmailNotifyListener();

		private boolean poolSizeChanged;
		private int deltaPoolSize;
		private int poolSize;
		private int deltaStuckCount;
		private int stuckCount;

		@Override
		public void poolSizeChanged(int delta, int poolSize) {
			poolSizeChanged = true;
			this.poolSize = poolSize;
			deltaPoolSize = delta;

			emailNotify.poolSizeChanged(delta, poolSize);
		}

		@Override
		public void activeWorkerChanged(int delta, int activeCount) {
			emailNotify.activeWorkerChanged(delta, activeCount);
		}

		@Override
		public void stuckWorkerChanged(int delta, int stuckCount) {
			this.stuckCount = stuckCount;
			deltaStuckCount = delta;
			emailNotify.stuckWorkerChanged(delta, stuckCount);
		}

		/**
		 * Returns the flag and clears it in the same call, so a second call without a new event
		 * returns false.
		 */
		private boolean isPoolSizeChanged() {
			if (poolSizeChanged) {
				poolSizeChanged = false;
				return true;
			} else {
				return false;
			}
		}
	}

	private class EmailNotifyListener implements ThreadPoolListener {
		@Override
		public void poolSizeChanged(int delta, int poolSize) {
		}

		@Override
		public void activeWorkerChanged(int delta, int activeCount) {
		}

		@Override
		public void stuckWorkerChanged(int delta, int stuckCount) {
			// Stuck-worker events produce mail only when email notification is on. The notify and
			// restart-report checks are separate and use the current stuck count against the
			// configured maximum thread count, so one event can send both messages.
			final ThreadStateNotifyDescriptor threadStateNotifyDesc =
					threadPoolDescriptor.getThreadStateNotifyDescriptor();
			if (threadStateNotifyDesc.getEmailNotification()) {
				// check email notification
				if (threadStateNotifyDesc.needBlockedThreadsNotify(stuckCount, threadPoolDescriptor.getMaxThreadNum())) {
					if (notifyLogger.isLoggable(_3319_LEVEL)) {
						notifyLogger.sendEmailNotification(_3319_LEVEL,
								threadStateNotifyDesc.getNotifySubject(),
								JeusMessageBundles.getMessage(_3319,
										new Object[]{
												webContainerMngr.getDomainName(),
												webContainerMngr.getEngineName(),
												threadPoolId,
												stuckCount
										}));
					}
				}

				// check restart report
				if (threadStateNotifyDesc.needRestartReport(stuckCount, threadPoolDescriptor.getMaxThreadNum())) {
					if (logger.isLoggable(_3317_LEVEL)) {
						logger.log(_3317_LEVEL, _3317, threadPoolId, stuckCount);
					}

					if (notifyLogger.isLoggable(_3316_LEVEL)) {
						notifyLogger.sendEmailNotification(_3316_LEVEL,
								threadStateNotifyDesc.getRestartSubject(),
								JeusMessageBundles.getMessage(_3316,
										new Object[]{
												webContainerMngr.getDomainName(),
												webContainerMngr.getEngineName(),
												threadPoolId,
												stuckCount
										}));
					}
				}
			}
		}
	}

	/**
	 * Holds a fixed number of pool-size samples and overwrites the oldest once the buffer has
	 * wrapped. It also keeps the largest value ever added, which is never reset.
	 */
	public class RingBuffer {
		private int[] buffer;
		private int pointer;
		private boolean filled;
		private volatile int maxCount;

		public RingBuffer(int n) {
			buffer = new int[n];
			pointer = 0;
		}

		/**
		 * The pointer always names the next slot to write. With length 3, writes go to slots 0, 1
		 * and 2, then the pointer returns to 0 and filled becomes true.
		 */
		public void add(int toAdd) {
			// Max-Count
			maxCount = maxCount >= toAdd ? maxCount : toAdd;

			// Add item to the sliding window
			buffer[pointer] = toAdd;

			if (pointer == buffer.length - 1) {
				// Flag to indicate that first read-write cycle is now complete.
				pointer = 0;
				filled = true;
			} else
				pointer++;
		}

		public int get(int index) {
			// Indexes at or past the length throw BufferOverflowException, while a negative index
			// fails with the array's own bounds error.
			if (index >= buffer.length)
				throw new BufferOverflowException();

			return buffer[index];
		}

		public String toString() {
			return "RingBuffer(size=" + buffer.length + ", pointer=" + pointer + ")";
		}

		public int average() {
			int result = 0;
			int p = pointer;

			// Once the buffer has wrapped, the average uses every slot and integer division. For
			// example, samples 4, 5 and 7 give 16 / 3 = 5.
			if (filled) {
				for (int count : buffer) {
					result += count;
				}

				result /= buffer.length;
			} else {
				for (int i = 0; i <= p; i++) {
					result += buffer[i];
				}

				result /= p;
			}

			return result;
		}

		public int getMaxCount() {
			return maxCount;
		}
	}

	/**
	 * Used as the executor's rejection policy: a processor that can't be queued is terminated and
	 * its rejection logged. The cast requires every rejected task to be a RequestProcessor.
	 */
	static class ConnectionCutoffHandler implements RejectedExecutionHandler {
		private final String threadPoolId;

		public ConnectionCutoffHandler(String threadPoolId) {
			this.threadPoolId = threadPoolId;
		}

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			assert r instanceof RequestProcessor;

			final RequestProcessor requestProcessor = (RequestProcessor) r;
			requestProcessor.terminate();

			if (logger.isLoggable(_3044_LEVEL)) {
				logger.log(_3044_LEVEL, _3044, threadPoolId, r);
			}
		}
	}

	public void removeRequestProcessor(GeneralRequestProcessor currentProcessor) {
	}
}
