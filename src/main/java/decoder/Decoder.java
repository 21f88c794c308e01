/*
 * Contract for a buffer-based decoder that hands out input and output buffers, takes output
 * buffers back, and is flushed or released by its caller.
 */
package decoder;

import action.MarkSeenAction;

public interface Decoder {
    Object queueInputBuffer();

    Object outputBuffer();

    void releaseOutputBuffer(MarkSeenAction markSeenAction);

    void flush();

    void release();
}
