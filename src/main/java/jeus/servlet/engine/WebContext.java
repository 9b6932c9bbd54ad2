package jeus.servlet.engine;

import java.io.IOException;
import java.io.InputStream;

import jeus.servlet.http.HttpRequest;
import jeus.servlet.http.HttpResponse;

/** A deployed context as the request processor sees it (WebContainerManager's context table holds them). */
public interface WebContext {
    /**
     * Answers a request whose URI lies under the context's path: sets the status and headers on
     * response (200 when left) and returns the body (null: none). body is the request body.
     */
    byte[] service(HttpRequest request, InputStream body, HttpResponse response) throws IOException;
}
