package jeus.io.buffer;

import java.nio.ByteBuffer;

/**
 * A byte buffer with java.nio.ByteBuffer's position, limit, mark, flip and compact, that can be
 * joined to another. Slices and joins copy their bytes, so they stay valid when the buffer they
 * came from is compacted and filled again.
 */
public class Buffer {
    private ByteBuffer buffer;

    private Buffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /** An empty buffer in fill mode. */
    public static Buffer allocate(int capacity) {
        return new Buffer(ByteBuffer.allocate(capacity));
    }

    /** A buffer in read mode holding bytes. */
    public static Buffer wrap(byte[] bytes) {
        return new Buffer(ByteBuffer.wrap(bytes));
    }

    /** The bytes behind this buffer, for channel reads into it. */
    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    public int remaining() {
        return buffer.remaining();
    }

    public int position() {
        return buffer.position();
    }

    public void position(int position) {
        buffer.position(position);
    }

    public int limit() {
        return buffer.limit();
    }

    public int capacity() {
        return buffer.capacity();
    }

    public byte get(int index) {
        return buffer.get(index);
    }

    public void get(byte[] dst, int offset, int length) {
        buffer.get(dst, offset, length);
    }

    /** A copy of the bytes from start to end, in read mode; this buffer's position does not move. */
    public Buffer slice(int start, int end) {
        byte[] bytes = new byte[end - start];
        buffer.get(start, bytes);
        return wrap(bytes);
    }

    /** A new buffer, in read mode, with this buffer's remaining bytes followed by other's. */
    public Buffer append(Buffer other) {
        ByteBuffer joined = ByteBuffer.allocate(remaining() + other.remaining());
        joined.put(buffer.duplicate()).put(other.buffer.duplicate()).flip();
        return new Buffer(joined);
    }

    public void flip() {
        buffer.flip();
    }

    public void mark() {
        buffer.mark();
    }

    public void reset() {
        buffer.reset();
    }

    public void compact() {
        buffer.compact();
    }

    /** Doubles the capacity of a buffer in fill mode, keeping the bytes it holds. */
    public void grow() {
        ByteBuffer larger = ByteBuffer.allocate(buffer.capacity() * 2);
        buffer.flip();
        larger.put(buffer);
        buffer = larger;
    }
}
