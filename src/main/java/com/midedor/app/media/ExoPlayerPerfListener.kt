/*
 * Measures how long streamed media takes to load and reports it as a mediaLoad performance entry.
 * The clock starts at the first buffering state. The first ready state, first rendered frame or
 * error stops it. After that, reported blocks further records until idle, ended or an error clears
 * both fields for the next load.
 */
package com.midedor.app.media

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.midedor.shared.jobs.metrics.ClientPerfEntry
import com.midedor.shared.jobs.metrics.PerfMetricsCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** ExoPlayer listener that times streamed-media load. */
class ExoPlayerPerfListener(
    private val collector: PerfMetricsCollector,
    private val network: () -> String,
) : AnalyticsListener {

    private var prepareStartMs = 0L
    private var reported = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, playbackState: Int) {
        when (playbackState) {
            // Only the first buffering sets the start, so rebuffering during a load doesn't
            // restart the clock.
            Player.STATE_BUFFERING -> if (prepareStartMs == 0L) prepareStartMs = System.currentTimeMillis()
            Player.STATE_READY -> recordIfNeeded(success = true)
            Player.STATE_IDLE, Player.STATE_ENDED -> {
                prepareStartMs = 0L
                reported = false
            }
        }
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        recordIfNeeded(success = true)
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        recordIfNeeded(success = false)
        prepareStartMs = 0L
        reported = false
    }

    private fun recordIfNeeded(success: Boolean) {
        // Skips when already sent or when no buffering was seen, so a ready state plus a first
        // frame yield one entry.
        if (reported || prepareStartMs == 0L) return
        reported = true
        // Clamped to 0–600,000 ms, so a 700,000 ms gap is recorded as 600,000.
        val duration = (System.currentTimeMillis() - prepareStartMs).coerceIn(0, 600_000).toInt()
        scope.launch {
            collector.record(
                ClientPerfEntry(
                    metricKind = "mediaLoad",
                    endpointClass = "media-file",
                    network = network(),
                    durationMs = duration,
                    ok = success,
                ),
            )
        }
    }
}
