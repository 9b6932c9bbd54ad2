/*
 * A state machine over a buffer that may hold only part of a request: SIZE reads a hex size line,
 * DATA hands out chunk data as slices, DATA_END expects the empty line after the data, and LAST
 * skips trailer lines up to the empty line. An incomplete line returns underflow without consuming
 * bytes, and the state carries over to the next call. reset returns to SIZE, so one reader can
 * serve body after body.
 */
package jeus.servlet.http;

import jeus.io.buffer.Buffer;
import jeus.servlet.logger.message.JeusMessage_WebContainer0;
import jeus.servlet.util.ParseResult;
import jeus.util.message.JeusMessageBundles;

/**
 * Reads a chunked body: each call gives the chunk data at hand, or the last chunk (size 0). When the
 * request declares no Trailer, the trailer section is read and dropped here; otherwise the
 * TrailerReader reads it.
 */
public class ChunkedBodyReader {
    private enum State {
        SIZE, DATA, DATA_END, LAST
    }

    private State state = State.SIZE;
    private long chunkRemaining;

    public ParseResult process(Buffer buffer, HttpRequest request) {
        while (true) {
            if (state == State.DATA) {
                if (!buffer.hasRemaining()) {
                    return ParseResult.underflow(1);
                }
                // The cast cannot overflow since remaining() is an int; with 10 bytes at hand and
                // 0x1a (26) left, a 10-byte chunk is returned, 16 remain and the state stays DATA.
                int length = (int) Math.min(buffer.remaining(), chunkRemaining);
                Buffer data = buffer.slice(buffer.position(), buffer.position() + length);
                buffer.position(buffer.position() + length);
                chunkRemaining -= length;
                if (chunkRemaining == 0) {
                    state = State.DATA_END;
                }
                return ParseResult.ok(new HttpChunk(data));
            }
            String line = HeaderReader.readLine(buffer, -1);
            if (line == null) {
                return ParseResult.underflow(1);
            }
            if (state == State.SIZE) {
                int extension = line.indexOf(';');
                try {
                    // Anything after ';' is a chunk extension and ignored, so "1A;name=x" gives
                    // 26; a line that is not hex is a 400.
                    chunkRemaining = Long.parseLong((extension < 0 ? line : line.substring(0, extension)).trim(), 16);
                } catch (NumberFormatException e) {
                    throw new HttpRequestReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1008, line), 400);
                }
                if (chunkRemaining > 0) {
                    state = State.DATA;
                } else if (request.getHeader("Trailer") == null) {
                    state = State.LAST;
                } else {
                    // Resets before the trailer and leaves the buffer at its first line for the
                    // TrailerReader.
                    reset();
                    return ParseResult.ok(new HttpChunk(null));
                }
            } else if (state == State.DATA_END) {
                // Chunk data followed by anything but an empty line is a 400.
                if (!line.isEmpty()) {
                    throw new HttpRequestReaderException(JeusMessageBundles.getMessage(JeusMessage_WebContainer0._1008, line), 400);
                }
                state = State.SIZE;
            } else if (line.isEmpty()) {
                reset();
                return ParseResult.ok(new HttpChunk(null));
            }
        }
    }

    public void reset() {
        state = State.SIZE;
        chunkRemaining = 0;
    }
}
