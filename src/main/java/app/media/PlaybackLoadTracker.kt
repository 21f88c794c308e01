/*
 * Measures how long media takes to load, from the first buffering state to the first ready state
 * or rendered frame, and queues one metric per load on an IO coroutine. The two mutable fields act
 * as a small state machine: bufferStartMs marks the start and reportPending blocks a second
 * report. Ended, idle and error states reset both fields.
 */
package app.media

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import app.metrics.ClientPerfEntry
import app.metrics.MetricsBatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PlaybackLoadTracker(
    private val collector: MetricsBatcher,
    private val mediaTypeSupplier: () -> String
) : AnalyticsListener {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var bufferStartMs: Long = 0L
    private var reportPending = false

    override fun onPlaybackStateChanged(eventTime: EventTime?, playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Only the first buffering since the last reset sets the start. READY does not
                // clear it, so later rebuffers keep the original start time.
                if (bufferStartMs == 0L) {
                    bufferStartMs = System.currentTimeMillis()
                }
            }
            Player.STATE_READY -> reportBufferingDuration(true)
            Player.STATE_ENDED, Player.STATE_IDLE -> {
                bufferStartMs = 0L
                reportPending = false
            }
        }
    }

    override fun onRenderedFirstFrame(eventTime: EventTime?, output: Any, renderTimeMs: Long) {
        reportBufferingDuration(true)
    }

    override fun onPlayerError(eventTime: EventTime?, error: PlaybackException) {
        // An error before any report sends a failure carrying the time elapsed so far. If a
        // success was already reported, reportPending makes this call do nothing.
        reportBufferingDuration(false)
        bufferStartMs = 0L
        reportPending = false
    }

    private fun reportBufferingDuration(success: Boolean) {
        if (reportPending) return
        val startMs = bufferStartMs
        if (startMs == 0L) return
        reportPending = true
        // Clamped to 0..600000 ms. For example, a start of 1000 and a current time of 3500 give
        // 2500, while a clock that moved backwards gives 0.
        val durationMs = (System.currentTimeMillis() - startMs)
            .coerceIn(0L, 600_000L)
            .toInt()
        // The category is read from mediaTypeSupplier when the coroutine runs, not when the report
        // is triggered. SupervisorJob keeps one failed enqueue from cancelling the others.
        scope.launch {
            collector.enqueue(
                ClientPerfEntry(
                    metricType = "mediaLoad",
                    metricKey = "media-file",
                    category = mediaTypeSupplier(),
                    durationMs = durationMs,
                    success = success
                )
            )
        }
    }
}
