/*
 * Serves one HTTP request taken from a ServletSocket on a worker thread. It finds the context for
 * the URI through WebContainerManager and lets that context fill the response and return the body,
 * or builds a 404 or 500 error page itself. The request body is wrapped so that bytes read through
 * the array read are added to bodyLength, and whatever the context left unread is drained before
 * the response is written. socket.requestReadDone comes first and socket.requestDone comes last in
 * a finally block, so the socket is handed back whether the write succeeds or fails; an
 * IOException only turns keep-alive off.
 */
package jeus.servlet.engine;

import static jeus.servlet.logger.message.JeusMessage_WebContainer2.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import jeus.servlet.ServletLoggers;
import jeus.servlet.common.WebContainerManager;
import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.HttpResponse;
import jeus.servlet.http.RequestLine;
import jeus.servlet.http.util.HeaderUtil;
import jeus.servlet.management.WebModuleMo;
import jeus.util.logging.JeusLogger;

/**
 * Answers an HTTP request from the context whose path is the longest prefix of its URI (404 when
 * none), reads the rest of its body, then keeps the connection for the next request or closes it.
 */
public class GeneralRequestProcessor extends RequestProcessor {
    private static final JeusLogger logger = ServletLoggers.getLogger("jeus.servlet.engine");

    private final WebContainerManager webContainerManager;
    /**
     * Grows only inside the body wrapper below, drained remainder included, and is reported in the
     * log line of the finally block.
     */
    private long bodyLength;

    public GeneralRequestProcessor(ServletSocket socket, WebContainerManager webContainerManager) {
        super(socket);
        this.webContainerManager = webContainerManager;
    }

    @Override
    public void run() {
        HttpRequest request = socket.httpRequest;
        socket.requestReadDone();
        // Decided before the context runs, so the Connection: close header added below follows the
        // request's own header unless an IOException clears keep-alive first.
        socket.keepAlive(isKeepAliveRequested(request));
        HttpResponse response = new HttpResponse(200);
        try {
            InputStream body = new FilterInputStream(socket.getInputStream()) {
                @Override
                public int read(byte[] bytes, int offset, int length) throws IOException {
                    int n = super.read(bytes, offset, length);
                    // read returns -1 at end of stream, and max keeps that from lowering the
                    // count.
                    bodyLength += Math.max(n, 0);
                    return n;
                }
            };
            String contextPath = webContainerManager.findContextPath(request.getRequestUri());
            WebContext context = contextPath == null ? null : webContainerManager.findContext(contextPath);
            byte[] content;
            if (context == null) {
                response.setStatus(404);
                content = response.errorPage(null);
            } else {
                long start = System.currentTimeMillis();
                try {
                    content = context.service(request, body, response);
                } catch (RuntimeException e) {
                    // A fresh response drops any status or headers the context set before it
                    // failed: a context that set 201 and a header, then threw, yields a bare 500.
                    response = new HttpResponse(500);
                    content = response.errorPage(e.toString());
                }
                // Counted as a success only when the final status is below 400, so a 500 from the
                // catch counts as a failure; the time covers only the service call.
                WebModuleMo.countRequest(contextPath, response.getStatus() < 400,
                        System.currentTimeMillis() - start);
            }
            // Drains the unread body so the next request on a kept connection starts at its own
            // first byte; transferTo reads through the wrapper, so these bytes reach bodyLength
            // too.
            body.transferTo(java.io.OutputStream.nullOutputStream());
            if (!socket.isKeepAlive()) {
                response.setHeader("Connection", "close");
            }
            socket.getOutputStream().write(response.serialize(content));
        } catch (IOException e) {
            // A failed read or write leaves the connection unusable, so it is marked not to be
            // kept.
            socket.keepAlive(false);
        } finally {
            if (logger.isLoggable(_3000_LEVEL)) {
                logger.log(_3000_LEVEL, _3000, Thread.currentThread().getName(), request.getMethod(),
                        request.getRequestUri(), response.getStatus(), bodyLength);
            }
            socket.requestDone();
        }
    }

    /** HTTP/1.1 keeps the connection unless asked to close it; HTTP/1.0 only when asked to keep it. */
    private static boolean isKeepAliveRequested(HttpRequest request) {
        Set<String> connection = HeaderUtil.getHeaderValueSet(request.getHeaderList("Connection"), true);
        return RequestLine.VERSION[3].equals(request.getVersion()) ? !connection.contains("close") : connection.contains("keep-alive");
    }
}
