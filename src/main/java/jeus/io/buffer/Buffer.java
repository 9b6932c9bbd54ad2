package jeus.io.buffer;

import java.nio.ByteBuffer;

/** A java.nio.ByteBuffer that can be joined; slices and joins copy, so they outlive a compact of their source. */
public class Buffer {
    private ByteBuffer buffer;

    private Buffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Buffer allocate(int capacity) {
        return new Buffer(ByteBuffer.allocate(capacity));
    }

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

    /** In read mode; the position does not move. */
    public Buffer slice(int start, int end) {
        byte[] bytes = new byte[end - start];
        buffer.get(start, bytes);
        return new Buffer(ByteBuffer.wrap(bytes));
    }

    /** A new buffer in read mode. */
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

    /** Doubles the capacity of a buffer in fill mode. */
    public void grow() {
        ByteBuffer larger = ByteBuffer.allocate(buffer.capacity() * 2);
        buffer.flip();
        larger.put(buffer);
        buffer = larger;
    }
}
