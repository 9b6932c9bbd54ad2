/*
 * Turns frame fields into HTTP/2 wire bytes. Each public method builds every frame it makes in one
 * buffer and hands that buffer to the handler in a single write call. The shared frame helper puts
 * the nine-byte header before each payload.
 */
package jeus.servlet.connection.unified.http2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jeus.io.impl.nio.handler.NIOStreamHandler;

/** Writes the HTTP/2 frames of a listener's connections; each call is one write, so frames never interleave. */
public class Http2WriteProcessor {
    public void writeFrame(NIOStreamHandler handler, int type, int flags, int streamId, byte[] payload, int offset,
                           int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(9 + length);
        frame(out, type, flags, streamId, payload, offset, length);
        handler.write(out.toByteArray());
    }

    /** A header block as a HEADERS frame and as many CONTINUATION frames as maxFrameSize needs. */
    public void writeHeaders(NIOStreamHandler handler, int streamId, byte[] block, boolean endStream, int maxFrameSize)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(block.length + 9);
        int offset = 0;
        do {
            // Chunks hold at most maxFrameSize bytes. For example, a 40000-byte block with 16384
            // gives HEADERS 16384, CONTINUATION 16384, then CONTINUATION 7232. An empty block
            // still makes one empty HEADERS frame, because the do-while runs once.
            int length = Math.min(block.length - offset, maxFrameSize);
            // END_HEADERS goes only on the last chunk, and END_STREAM only on the first (HEADERS)
            // frame.
            int flags = (offset + length == block.length ? Http2MessageReader.END_HEADERS : 0)
                    | (offset == 0 && endStream ? Http2MessageReader.END_STREAM : 0);
            frame(out, offset == 0 ? Http2MessageReader.HEADERS : Http2MessageReader.CONTINUATION, flags, streamId,
                    block, offset, length);
            offset += length;
        } while (offset < block.length);
        handler.write(out.toByteArray());
    }

    private static void frame(ByteArrayOutputStream out, int type, int flags, int streamId, byte[] payload, int offset,
                              int length) {
        // The header is a big-endian 24-bit length, then type and flags, then the 32-bit stream
        // id.
        out.writeBytes(new byte[]{(byte) (length >>> 16), (byte) (length >>> 8), (byte) length, (byte) type, (byte) flags,
                (byte) (streamId >>> 24), (byte) (streamId >>> 16), (byte) (streamId >>> 8), (byte) streamId});
        out.write(payload, offset, length);
    }
}
