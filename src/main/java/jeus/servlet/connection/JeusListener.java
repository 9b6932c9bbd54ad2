/*
 * Accepts and reads connections on one port with a single selector thread and hands what they
 * bring to a worker pool. The constructor binds the non-blocking server channel and builds the
 * pool. start creates the pool threads first and then starts the selector thread. stop ends the
 * loop, closes everything and waits for the workers. Subclasses decide what each accepted
 * connection gets (connectionAccepted) and what each complete message leads to (messageReceived).
 * Other threads reach the selector only through the task queue that executeOnSelector fills.
 */
package jeus.servlet.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.ContainerException;
import jeus.servlet.engine.ListenerThreadPoolManager;
import jeus.servlet.engine.ThreadPoolManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;
import jeus.util.io.IOUtil;

/** A listener: one selector thread accepts, reads and times out its connections; its worker pool processes what they bring. */
public abstract class JeusListener implements Runnable {
    /**
     * The longest time select blocks, and the shortest time between two idle checks of the
     * connections, in ms.
     */
    private static final long IDLE_CHECK_PERIOD = 500;

    protected final WebContainerManager webContainerManager;
    protected final ConnectionDescriptor connectionDescriptor;
    protected final ThreadPoolManager threadPoolManager;
    private final ServerSocketChannel serverChannel;
    private final Selector selector;
    private final Queue<Runnable> selectorTasks = new ConcurrentLinkedQueue<>();
    private final Thread selectorThread;
    private volatile boolean running = true;

    protected JeusListener(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor,
                           InetSocketAddress address) throws IOException {
        this.webContainerManager = webContainerManager;
        this.connectionDescriptor = connectionDescriptor;
        selector = Selector.open();
        serverChannel = ServerSocketChannel.open();
        // If binding or registering fails, the channel and selector opened just before are closed
        // before the exception goes up.
        try {
            serverChannel.bind(address);
            serverChannel.configureBlocking(false);
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        } catch (IOException e) {
            IOUtil.closeSilently(serverChannel);
            IOUtil.closeSilently(selector);
            throw e;
        }
        threadPoolManager = new ListenerThreadPoolManager(webContainerManager, connectionDescriptor);
        selectorThread = new Thread(this, connectionDescriptor.getListenerId() + "-selector");
        // A daemon, so a selector thread left running does not keep the JVM alive.
        selectorThread.setDaemon(true);
    }

    public void start() throws ContainerException {
        // The pool exists before the first connection can be accepted.
        threadPoolManager.createPool();
        selectorThread.start();
    }

    public InetSocketAddress getAddress() throws IOException {
        return (InetSocketAddress) serverChannel.getLocalAddress();
    }

    public ConnectionDescriptor getConnectionDescriptor() {
        return connectionDescriptor;
    }

    public WebContainerManager getWebContainerManager() {
        return webContainerManager;
    }

    public ThreadPoolManager getThreadPoolManager() {
        return threadPoolManager;
    }

    protected abstract void connectionAccepted(NIOStreamHandler handler);

    public abstract void messageReceived(NIOStreamHandler handler, Object message);

    @Override
    public void run() {
        long lastIdleCheck = System.currentTimeMillis();
        while (running) {
            try {
                selector.select(IDLE_CHECK_PERIOD);
                for (Iterator<SelectionKey> keys = selector.selectedKeys().iterator(); keys.hasNext(); ) {
                    SelectionKey key = keys.next();
                    // The selector does not clear its selected-key set itself, so a key left in it
                    // would be reported again on the next pass.
                    keys.remove();
                    if (key.isValid() && key.isAcceptable()) {
                        accept();
                    } else if (key.isValid() && key.isReadable()) {
                        ((NIOStreamHandler) key.attachment()).read();
                    }
                }
                Runnable task;
                // Runs the tasks that other threads queued through executeOnSelector, here on the
                // selector thread that owns the keys.
                while ((task = selectorTasks.poll()) != null) {
                    task.run();
                }
                long now = System.currentTimeMillis();
                // Idle checks run at most once per IDLE_CHECK_PERIOD, even when select returns
                // early because of traffic or wakeups.
                if (now - lastIdleCheck >= IDLE_CHECK_PERIOD) {
                    lastIdleCheck = now;
                    for (SelectionKey key : selector.keys()) {
                        if (key.attachment() instanceof NIOStreamHandler) {
                            ((NIOStreamHandler) key.attachment()).checkIdle(now);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // a broken connection: the others go on
            }
        }
        // Once running is false, every connection still registered is closed before the selector.
        for (SelectionKey key : selector.keys()) {
            if (key.attachment() instanceof NIOStreamHandler) {
                ((NIOStreamHandler) key.attachment()).close();
            }
        }
        IOUtil.closeSilently(selector);
    }

    private void accept() throws IOException {
        SocketChannel channel = serverChannel.accept();
        if (channel != null) {
            connectionAccepted(new NIOStreamHandler(channel, selector, this::executeOnSelector));
        }
    }

    private void executeOnSelector(Runnable task) {
        selectorTasks.add(task);
        // Wakes a blocked select so the task runs without waiting up to IDLE_CHECK_PERIOD.
        selector.wakeup();
    }

    public void stop(long waitMillis) throws InterruptedException {
        running = false;
        // Closing the server channel stops new accepts; the wakeup lets the loop see at once that
        // running is false.
        IOUtil.closeSilently(serverChannel);
        selector.wakeup();
        if (selectorThread.isAlive()) {
            selectorThread.join();
        } else {
            // A selector thread that never started cannot close the selector itself, so stop
            // closes it here.
            IOUtil.closeSilently(selector);
        }
        threadPoolManager.destroy();
        // Waits at most waitMillis for the pool's workers after they have been told to stop.
        threadPoolManager.waitWorkerDestroy(new jeus.util.LeftTime(waitMillis));
    }
}
