package jeus.servlet.connection.http;

import java.io.IOException;
import java.nio.channels.SelectionKey;

import jeus.io.impl.nio.handler.NIOStreamHandler;
import jeus.servlet.http.HttpResponse;

/**
 * Answers a request that cannot be read with an error page, then closes the connection. Nothing
 * more is read from the connection from the moment the task is made (on the selector thread).
 */
public class ErrorPageWriteTask implements Runnable {
    private final NIOStreamHandler streamHandler;
    private final int status;
    private final String message;

    public ErrorPageWriteTask(NIOStreamHandler streamHandler, int status, String message) {
        this.streamHandler = streamHandler;
        this.status = status;
        this.message = message;
        streamHandler.removeEventOp(SelectionKey.OP_READ);
    }

    @Override
    public void run() {
        HttpResponse response = new HttpResponse(status);
        byte[] page = response.errorPage(message);
        try {
            streamHandler.write(response.setHeader("Connection", "close").serialize(page));
        } catch (IOException ignored) {
            // the client went away: nothing to answer
        } finally {
            streamHandler.close();
        }
    }
}
