/*
 * Runs as a periodic monitor job that walks every thread pool manager of the web container. When a
 * system property sets a busy-thread boundary, it dumps threads and can end the process. It then
 * has each manager check its pool, logs thread states, and checks JSP wrapper counts when a
 * maximum is configured. Three system properties drive the dump path: the active-thread boundary,
 * how many over-limit observations lead to exit, and whether to exit without first reaching the
 * node manager. dumpedCount accumulates across runs and pools and is never reset here.
 */
package jeus.servlet.common;

import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.Map;

import jeus.management.j2ee.servlet.ThreadStateInfo;
import jeus.nodemanager.NodeManagerConfig;
import jeus.servlet.ServletLoggers;
import jeus.servlet.engine.ApplicationCallTrace;
import jeus.servlet.engine.Context;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.WebThreadPoolExecutor;
import jeus.util.CUtility;
import jeus.util.logging.JeusLogger;

import static jeus.servlet.logger.message.JeusMessage_WebContainer2.*;

class ThreadPoolMonitor extends Monitor {
    protected final static JeusLogger logger =
            ServletLoggers.getLogger("jeus.servlet.monitor");
    private WebContainerManager webContainerMngr;
    /**
     * The default of 0 disables the active-thread check and the dump and exit path entirely.
     */
    private final static Integer MAKE_THREADDUMP_BOUNDARY_SIZE = Integer.getInteger("jeus.servlet.makeThreadDumpBoundarySize", 0);
    /**
     * A value of 0 means the process is never exited, however many dumps occur.
     */
    private final static Integer MAKE_THREADDUMP_RESTART_COUNT = Integer.getInteger("jeus.servlet.makeThreadDumpRestartCount", 0);
    private final static boolean MAKE_THREADDUMP_RESTART_WITHOUT_NODEMANAGER =
            Boolean.getBoolean("jeus.servlet.makeThreadDumpRestartWithoutNodemanager");
    /**
     * Counts over-limit observations across all pools and all runs, not per pool.
     */
    private int dumpedCount;


    ThreadPoolMonitor(WebContainerManager manager) {
        super("ThreadPoolMonitor", false);
        webContainerMngr = manager;
    }

    protected void doJob(Collection<Context> contextListSnapshot) {
        Map<String, ThreadPoolManager[]> threadPoolManagersMap = webContainerMngr.getThreadPoolManagersMap();
        for(ThreadPoolManager[] managerArray:  threadPoolManagersMap.values()) {
            for(ThreadPoolManager manager: managerArray) {
                if(MAKE_THREADDUMP_BOUNDARY_SIZE > 0) {
                    // Only strictly greater counts trigger: with a boundary of 50, 51 active
                    // threads triggers a dump and 50 does not.
                    int size = ((WebThreadPoolExecutor) manager.getWebThreadPoolExecutor()).getActiveCount();
                    if(size > MAKE_THREADDUMP_BOUNDARY_SIZE) {
                        if (logger.isLoggable(_3987_LEVEL)) {
                            logger.log(_3987_LEVEL, _3987, CUtility.thisProcessPID, MAKE_THREADDUMP_BOUNDARY_SIZE);
                            // The dump runs only when this log level is enabled, while dumpedCount
                            // increases regardless.
                            CUtility.dumpThreadStack(CUtility.thisProcessPID);
                        }
                        dumpedCount++;
                        if(MAKE_THREADDUMP_RESTART_COUNT != 0) {
                            // With a restart count of 3, the third over-limit observation enters
                            // the exit path, and every later one does too.
                            if(dumpedCount >= MAKE_THREADDUMP_RESTART_COUNT) {
                                try {
                                    if (MAKE_THREADDUMP_RESTART_WITHOUT_NODEMANAGER) {
                                        if (logger.isLoggable(_3988_LEVEL)) {
                                            logger.log(_3988_LEVEL, _3988, dumpedCount);
                                        }
                                        Thread.sleep(2000);
                                        System.exit(-1);
                                    } else {
                                        NodeManagerConfig nodeCfg = NodeManagerConfig.getInstance();
                                        try {
                                            // Without the property, the process exits only if a
                                            // socket to the node manager's host and port connects;
                                            // on an IOException it logs and keeps running.
                                            Socket socket = new Socket(nodeCfg.getHost(), nodeCfg.getPort());
                                            if(socket.isConnected()) {
                                                if (logger.isLoggable(_3989_LEVEL)) {
                                                    logger.log(_3989_LEVEL, _3989, dumpedCount);
                                                }
                                                Thread.sleep(2000);
                                                System.exit(-1);
                                            }
                                        } catch (IOException e) {
                                            if (logger.isLoggable(_3990_LEVEL)) {
                                                logger.log(_3990_LEVEL, _3990, new ApplicationCallTrace(e.getMessage()));
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    // Any other error, including an interrupted sleep, is logged
                                    // and monitoring continues.
                                    if (logger.isLoggable(_3991_LEVEL)) {
                                        logger.log(_3991_LEVEL, _3991, new ApplicationCallTrace(e.getMessage()));
                                    }
                                }
                            }
                        }
                    }
                }
                // Every manager is checked whether or not the dump branch ran.
                manager.checkThreadPool();
                if (logger.isLoggable(_3972_LEVEL)) {
                    String threadPoolId = manager.getThreadPoolId();
                    Collection<ThreadStateInfo> threadStates =
                            manager.getThreadState(2);
                    logger.log(_3972_LEVEL, _3972, threadPoolId, threadStates);
                }
            }
        }
        // The JSP wrapper check runs once per job, after all pools, and only when MAX_JSPCOUNT is
        // positive.
        if (((Integer)webContainerMngr.getContainerProperties().MAX_JSPCOUNT.value).intValue() > 0)
            webContainerMngr.checkJspWrapperCount();
    }
}
