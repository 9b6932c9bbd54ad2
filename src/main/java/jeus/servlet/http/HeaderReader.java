package jeus.servlet.http;

import java.nio.charset.StandardCharsets;

import jeus.io.buffer.Buffer;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.util.ByteString;
import jeus.servlet.util.ParseResult;
import jeus.util.message.JeusMessageBundles;

/**
 * Reads header fields line by line up to the empty line, under the policy's count and size limits.
 * Complete lines are taken as they come; after the empty line it starts over.
 */
public class HeaderReader {
    private final HttpParsingPolicy policy;
    private CaseInsensitiveHeaderNameMap<ByteString> headers = new CaseInsensitiveHeaderNameMap<>();
    private int count;

    public HeaderReader(HttpParsingPolicy policy) {
        this.policy = policy;
    }

    public ParseResult process(Buffer buffer) {
        String line;
        while ((line = readLine(buffer, policy.maxHeaderSize())) != null) {
            if (line.isEmpty()) {
                CaseInsensitiveHeaderNameMap<ByteString> result = headers;
                reset();
                return ParseResult.ok(result);
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new HttpRequestReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1006, line), 400);
            }
            if (policy.maxHeaderCount() >= 0 && ++count > policy.maxHeaderCount()) {
                throw new HttpRequestReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1004,
                        policy.maxHeaderCount()), 431);
            }
            headers.add(line.substring(0, colon).trim(), new ByteString(line.substring(colon + 1).trim()));
        }
        return ParseResult.underflow(1);
    }

    public void reset() {
        headers = new CaseInsensitiveHeaderNameMap<>();
        count = 0;
    }

    /**
     * Takes the next line, without its CRLF (or LF), from buffer (in read mode); null while the line
     * is not complete. A line longer than maxLength (when not negative) fails with 431.
     */
    static String readLine(Buffer buffer, int maxLength) {
        int start = buffer.position();
        int end = start;
        while (end < buffer.limit() && buffer.get(end) != '\n') {
            end++;
        }
        int length = end > start && buffer.get(end - 1) == '\r' ? end - 1 - start : end - start;
        if (maxLength >= 0 && length > maxLength) {
            throw new HttpRequestReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1005, maxLength), 431);
        }
        if (end == buffer.limit()) {
            return null;
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes, 0, length);
        buffer.position(end + 1);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
