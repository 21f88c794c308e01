/*
 * Input buffer for a decoder that holds sample data, optional supplemental data, crypto info and a
 * timestamp. ensureSpaceForWrite grows data on demand through createBuffer. createBuffer allocates
 * a heap or direct buffer according to bufferReplacementMode, or throws when replacement is not
 * allowed. clear resets the flags and both buffers for reuse, and flipBuffers switches both
 * buffers from writing to reading.
 */
package decoder;

import buffer.BaseBuffer;

import common.CryptoInfo;
import common.IntFieldAppender;
import common.LibraryLoader;

import java.nio.ByteBuffer;

public class DecoderInputBuffer extends BaseBuffer {
    public CryptoInfo cryptoInfo;
    public ByteBuffer data;
    public boolean waitingForKeys;
    public ByteBuffer supplementalData;
    public long timeUs;
    public final int bufferReplacementMode;
    public final int paddingSize;
    public final ReusableBuffer reusableBuffer = new ReusableBuffer();

    static {
        LibraryLoader.loadLibrary("media3.decoder");
    }

    public DecoderInputBuffer(int i) {
        this.bufferReplacementMode = i;
        // The only constructor sets padding to 0, so the required size in ensureSpaceForWrite is
        // just the requested bytes plus the current position.
        this.paddingSize = 0;
    }

    /**
     * Buffers are cleared rather than freed, so their capacity is reused on the next write.
     */
    public void clear() {
        flags = 0;
        ByteBuffer byteBuffer = this.data;
        if (byteBuffer != null) {
            byteBuffer.clear();
        }
        ByteBuffer byteBuffer2 = this.supplementalData;
        if (byteBuffer2 != null) {
            byteBuffer2.clear();
        }
        this.waitingForKeys = false;
    }

    /**
     * Mode 1 gives a heap buffer and mode 2 a direct buffer. Any other mode, such as 0, throws
     * with the current capacity (0 when data is null) and the requested size.
     */
    public final ByteBuffer createBuffer(int i) {
        int i2 = this.bufferReplacementMode;
        if (i2 == 1) {
            return ByteBuffer.allocate(i);
        }
        if (i2 == 2) {
            return ByteBuffer.allocateDirect(i);
        }
        ByteBuffer byteBuffer = this.data;
        throw new InsufficientCapacityException(IntFieldAppender.format("Buffer too small (", byteBuffer == null ? 0 : byteBuffer.capacity(), " < ", i, ")"));
    }

    /**
     * Requires room for i bytes plus padding after the current position. For example, with
     * capacity 100, position 80 and i 30, the buffer needs 110 bytes, so a new 110-byte buffer is
     * made and the 80 written bytes are copied into it.
     */
    public final void ensureSpaceForWrite(int i) {
        int i2 = i + this.paddingSize;
        ByteBuffer byteBuffer = this.data;
        if (byteBuffer == null) {
            this.data = createBuffer(i2);
            return;
        }
        int capacity = byteBuffer.capacity();
        int position = byteBuffer.position();
        int required = i2 + position;
        // An existing buffer with enough room is kept as it is; its contents and position are
        // untouched.
        if (capacity >= required) {
            this.data = byteBuffer;
            return;
        }
        ByteBuffer buffer = createBuffer(required);
        // Copies the old buffer's byte order so multi-byte reads keep the same meaning.
        buffer.order(byteBuffer.order());
        if (position > 0) {
            // Flipping sets the limit to the old position, so put copies exactly the bytes already
            // written and leaves the new buffer's position just after them.
            byteBuffer.flip();
            buffer.put(byteBuffer);
        }
        this.data = buffer;
    }

    public final void flipBuffers() {
        ByteBuffer byteBuffer = this.data;
        if (byteBuffer != null) {
            byteBuffer.flip();
        }
        ByteBuffer byteBuffer2 = this.supplementalData;
        if (byteBuffer2 != null) {
            byteBuffer2.flip();
        }
    }
}
