package jeus.servlet.connection.unified.http2;

import java.io.ByteArrayOutputStream;

import jeus.xml.binding.jeusDD.Http2Type;

/** HTTP/2 SETTINGS values by identifier: a listener's own (from its configuration), or those a client sent. */
public class Http2Settings {
    static final int HEADER_TABLE_SIZE = 1;
    static final int ENABLE_PUSH = 2;
    static final int MAX_CONCURRENT_STREAMS = 3;
    static final int INITIAL_WINDOW_SIZE = 4;
    static final int MAX_FRAME_SIZE = 5;
    static final int MAX_HEADER_LIST_SIZE = 6;
    /** The values a connection starts with (RFC 9113 6.5.2); unlimited is Integer.MAX_VALUE. */
    private static final int[] INITIAL = {0, 4096, 1, Integer.MAX_VALUE, 65535, 16384, Integer.MAX_VALUE};

    private final int[] values = INITIAL.clone();

    public Http2Settings() {
    }

    public Http2Settings(Http2Type type) {
        values[HEADER_TABLE_SIZE] = type.getHeaderTableSize();
        values[MAX_CONCURRENT_STREAMS] = type.getMaxConcurrentStreams();
        values[INITIAL_WINDOW_SIZE] = type.getInitialWindowSize();
        values[MAX_FRAME_SIZE] = type.getMaxFrameSize();
        values[MAX_HEADER_LIST_SIZE] = type.getMaxHeaderListSize();
    }

    int get(int id) {
        return values[id];
    }

    /** Takes the settings of a SETTINGS payload; returns the HTTP/2 error code of a bad one (0: none). */
    int apply(byte[] payload) {
        if (payload.length % 6 != 0) {
            return Http2MessageReader.FRAME_SIZE_ERROR;
        }
        for (int i = 0; i < payload.length; i += 6) {
            int id = (payload[i] & 0xff) << 8 | payload[i + 1] & 0xff;
            long value = Http2MessageReader.getInt(payload, i + 2) & 0xffffffffL;
            if (id == ENABLE_PUSH && value > 1 || id == MAX_FRAME_SIZE && (value < 16384 || value > 16777215)) {
                return Http2MessageReader.PROTOCOL_ERROR;
            }
            if (id == INITIAL_WINDOW_SIZE && value > Integer.MAX_VALUE) {
                return Http2MessageReader.FLOW_CONTROL_ERROR;
            }
            if (id < values.length) {
                values[id] = (int) Math.min(value, Integer.MAX_VALUE);
            }
        }
        return 0;
    }

    /** The payload of a SETTINGS frame announcing the values that differ from the initial ones. */
    byte[] toPayload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int id = 1; id < values.length; id++) {
            if (values[id] != INITIAL[id]) {
                int v = values[id];
                out.writeBytes(new byte[]{0, (byte) id, (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
            }
        }
        return out.toByteArray();
    }
}
