/*
 * Base for decoder output buffers. clear resets the flags and the timestamp, and each subclass
 * defines how release hands the buffer back.
 */
package decoder;

import buffer.BaseBuffer;

public abstract class DecoderOutputBuffer extends BaseBuffer {
    public long timestampUs;

    public void clear() {
        flags = 0;
        this.timestampUs = 0L;
    }

    public abstract void release();
}
