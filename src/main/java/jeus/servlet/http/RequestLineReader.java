/*
 * Parses the first line of a request from a buffer into a RequestLine, checking its shape, its
 * version and the length of its query string against an HttpParsingPolicy. process returns an
 * underflow result while no full line is available and an ok result once a line is parsed. Bad
 * input throws HttpRequestReaderException with the status to answer: 400, 505 or 414.
 */
package jeus.servlet.http;

import java.util.Arrays;

import jeus.io.buffer.Buffer;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.util.ParseResult;
import jeus.util.message.JeusMessageBundles;

/** Reads a request line once it is complete; empty lines before it are skipped. */
public class RequestLineReader {
    private final HttpParsingPolicy policy;

    public RequestLineReader(HttpParsingPolicy policy) {
        this.policy = policy;
    }

    public ParseResult process(Buffer buffer) {
        String line;
        do {
            line = HeaderReader.readLine(buffer, -1);
            if (line == null) {
                // Returns underflow(1) as soon as no complete line remains, even after blank lines
                // have been skipped.
                return ParseResult.underflow(1);
            }
        } while (line.isEmpty());
        // Splits on single spaces. "GET  /" has two spaces, so its second part is empty and it is
        // rejected with 400. "GET /" gives two parts and the version "".
        String[] parts = line.split(" ");
        if (parts.length < 2 || parts.length > 3 || parts[0].isEmpty() || parts[1].isEmpty()) {
            throw new HttpRequestReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1002, line), 400);
        }
        String version = parts.length == 3 ? parts[2] : RequestLine.VERSION[0];
        // "" is in VERSION, so a line without a version passes, while "HTTP/2.0" fails with 505.
        if (!Arrays.asList(RequestLine.VERSION).contains(version)) {
            throw new HttpRequestReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1007, version), 505);
        }
        String uri = parts[1];
        String queryString = null;
        int question = uri.indexOf('?');
        if (question >= 0) {
            queryString = uri.substring(question + 1);
            uri = uri.substring(0, question);
            // Counts the chars after the first '?'. For example, "/a?x=1" with a limit of 2 gives
            // "x=1", length 3, and status 414.
            if (policy.maxQueryStringSize() >= 0 && queryString.length() > policy.maxQueryStringSize()) {
                throw new HttpRequestReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1003,
                        queryString.length(), policy.maxQueryStringSize()), 414);
            }
        }
        return ParseResult.ok(new RequestLine(parts[0], uri, queryString, version));
    }

    public void reset() {
        // keeps nothing between calls: a line is read only once it is complete
    }
}
