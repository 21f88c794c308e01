package app.media

import kotlinx.coroutines.flow.flow

/**
 * PlaybackProgressLauncher — collects the playback position fractions produced by
 * [ProgressPollingCollector] into [PlaybackProgressSink].
 */
internal class PlaybackProgressLauncher {
    /**
     * Suspends for as long as polling runs, which is until the calling coroutine is cancelled.
     */
    suspend fun run() {
        flow {
            ProgressPollingCollector().collectProgress(this)
        }.collect(PlaybackProgressSink)
    }
}
