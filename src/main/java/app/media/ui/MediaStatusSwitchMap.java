/*
 * Fills an int table once, at class load, indexed by MediaStatus ordinal. It maps PROCESSING,
 * FAILED and READY to 1, 2 and 3, and leaves any other ordinal at 0 for a switch's default.
 */
package app.media.ui;

import com.midedor.shared.domain.model.MediaStatus;

// Ordinal lookup table for switches over MediaStatus.
public abstract class MediaStatusSwitchMap {
    public static final int[] $SwitchMap$com$midedor$shared$domain$model$MediaStatus;

    static {
        // The table is sized from values(), so every ordinal has a slot. Each store sits in its
        // own try, so a constant missing at run time leaves only its own slot at 0.
        int[] statuses = new int[MediaStatus.values().length];
        try {
            statuses[MediaStatus.PROCESSING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            statuses[MediaStatus.FAILED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            statuses[MediaStatus.READY.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$com$midedor$shared$domain$model$MediaStatus = statuses;
        int[] playbackStates = new int[VideoPlaybackState.values().length];
        try {
            playbackStates[0] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            VideoPlaybackState idle = VideoPlaybackState.Idle;
            playbackStates[1] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            VideoPlaybackState idle = VideoPlaybackState.Idle;
            playbackStates[2] = 3;
        } catch (NoSuchFieldError ignored) {}
    }
}
