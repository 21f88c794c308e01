/*
 * Thread with a fixed name that calls decodeNext on its decoder until it returns false. An
 * InterruptedException is rethrown as an IllegalStateException, which ends the thread.
 */
package decoder;

import decoding.BaseDecoder;

public final class DecoderThread extends Thread {
    public final BaseDecoder decodeLoop;

    public DecoderThread(BaseDecoder decoderLoop) {
        super("ExoPlayer:SimpleDecoder");
        this.decodeLoop = decoderLoop;
    }

    @Override
    public final void run() {
        BaseDecoder decoder = this.decodeLoop;
        try {
            while (decoder.decodeNext()) {
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
