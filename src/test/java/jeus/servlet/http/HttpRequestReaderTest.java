/*
 * Checks HttpRequestReader under a small parsing policy. Every split point of a pipelined stream,
 * a chunked POST followed by a GET, must yield the same messages. Each limit or framing error must
 * throw HttpRequestReaderException with its HTTP status. feed copies the listener's buffer cycle:
 * fill, flip, process, compact.
 */
package jeus.servlet.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import jeus.io.buffer.Buffer;
import jeus.io.handler.ParseResult;

class HttpRequestReaderTest {
    /**
     * The limits are kept tiny so the cases below can exceed them with a few bytes: 3 headers, 30
     * header bytes, a 5-character query string and a 10-byte body.
     */
    static final HttpParsingPolicy POLICY = new HttpParsingPolicy.Builder()
            .maxHeaderCount(3).maxHeaderSize(30).maxQueryStringSize(5).maxPostSize(10).build();

    /** Feeds bytes the way the listener does (fill mode, flip, process, compact) and describes every message. */
    static void feed(HttpRequestReader reader, Buffer buffer, byte[] bytes, StringBuilder out) throws IOException {
        // The buffer must have room for the bytes, so the tests allocate the whole stream length
        // or 100 bytes.
        buffer.getByteBuffer().put(bytes);
        while (true) {
            buffer.flip();
            ParseResult result = reader.process(buffer);
            // compact keeps the unread bytes and returns the buffer to fill mode for the next
            // feed.
            buffer.compact();
            // UNDERFLOW means a message is incomplete; control returns so the caller can feed more
            // bytes.
            if (result.getResult() == ParseResult.Result.UNDERFLOW) {
                return;
            }
            Object message = result.getMessage();
            if (message instanceof HttpRequest) {
                HttpRequest request = (HttpRequest) message;
                out.append('[').append(request.getMethod()).append(' ').append(request.getRequestUri()).append('?')
                        .append(request.getQueryString()).append(']').append(text(request.getBodyBuffer()));
            } else if (message instanceof HttpChunk) {
                out.append(text(((HttpChunk) message).getBuffer()));
            } else if (message instanceof HttpBody) {
                out.append(text(((HttpBody) message).getBuffer()));
            } else {
                // Other messages, such as the trailer map, are shown through toString, as in
                // "{X-T=[t]}".
                out.append(message);
            }
            // After compact, position 0 means every byte was consumed; otherwise the loop parses
            // the next pipelined message.
            if (buffer.position() == 0) {
                return;
            }
        }
    }

    static String text(Buffer buffer) {
        if (buffer == null) {
            return "";
        }
        // Reading the bytes consumes the buffer's remaining content.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes, 0, bytes.length);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Test
    void requestsSplitAnywhereReadTheSame() throws Exception {
        // The chunked POST has a chunk extension ";e" and a trailer X-T, and the GET after it has
        // a 3-byte body.
        byte[] stream = ("POST /p?q=1 HTTP/1.1\r\nTransfer-Encoding: chunked\r\nTrailer: X-T\r\n\r\n"
                + "5\r\nhello\r\n3;e\r\nabc\r\n0\r\nX-T: t\r\n\r\n"
                + "GET /n HTTP/1.1\r\nContent-Length: 3\r\n\r\nxyz").getBytes(StandardCharsets.ISO_8859_1);
        // Every split from 1 to length-1 is tried, so each byte boundary falls between the two
        // feeds once.
        for (int split = 1; split < stream.length; split++) {
            HttpRequestReader reader = new HttpRequestReader(POLICY);
            Buffer buffer = Buffer.allocate(stream.length);
            StringBuilder out = new StringBuilder();
            feed(reader, buffer, Arrays.copyOfRange(stream, 0, split), out);
            feed(reader, buffer, Arrays.copyOfRange(stream, split, stream.length), out);
            // The GET has no query string, so its getQueryString prints "null".
            assertEquals("[POST /p?q=1]helloabc{X-T=[t]}[GET /n?null]xyz", out.toString(), "split at " + split);
            assertEquals(HttpRequestReader.State.IDLE, reader.getState());
        }
    }

    @Test
    void limitsAndFramingFailWithTheirStatus() {
        // Each case breaks one limit or framing rule. The query "123456" is longer than 5
        // characters. Four headers exceed 3. "A: " plus 28 x's is 31 bytes, over 30 before the
        // line even ends. A Content-Length of 11 exceeds 10. The remaining cases are a repeated
        // Content-Length, a chunk size "xyz" and the version HTTP/2.0.
        String[][] cases = {
                {"414", "GET /?123456 HTTP/1.1\r\n\r\n"},
                {"431", "GET / HTTP/1.1\r\nA: 1\r\nB: 2\r\nC: 3\r\nD: 4\r\n\r\n"},
                {"431", "GET / HTTP/1.1\r\nA: " + "x".repeat(28)},
                {"413", "POST / HTTP/1.1\r\nContent-Length: 11\r\n\r\n"},
                {"400", "POST / HTTP/1.1\r\nContent-Length: 1\r\nContent-Length: 1\r\n\r\n"},
                {"400", "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\nxyz\r\n"},
                {"505", "GET / HTTP/2.0\r\n\r\n"}};
        for (String[] c : cases) {
            HttpRequestReader reader = new HttpRequestReader(POLICY);
            HttpRequestReaderException e = assertThrows(HttpRequestReaderException.class,
                    () -> feed(reader, Buffer.allocate(100), c[1].getBytes(StandardCharsets.ISO_8859_1), new StringBuilder()), c[1]);
            assertEquals(c[0], String.valueOf(e.getErrorCode()), c[1]);
            // The reader must be back in IDLE after throwing.
            assertEquals(HttpRequestReader.State.IDLE, reader.getState());
        }
    }
}
