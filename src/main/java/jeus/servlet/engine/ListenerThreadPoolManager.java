package jeus.servlet.engine;

import jeus.servlet.common.WebContainerManager;
import jeus.servlet.engine.descriptor.ConnectionDescriptor;

/** The worker pool of a listener: threads named after the listener; a request it cannot take loses its connection. */
public class ListenerThreadPoolManager extends ThreadPoolManager {
    public ListenerThreadPoolManager(WebContainerManager webContainerManager, ConnectionDescriptor connectionDescriptor) {
        super(webContainerManager, connectionDescriptor, connectionDescriptor.getListenerId(), false,
                new ConnectionCutoffHandler(connectionDescriptor.getListenerId()));
    }

    @Override
    public RequestProcessor newRequestProcessor(ServletSocket socket) {
        return new GeneralRequestProcessor(socket, webContainerMngr);
    }
}
