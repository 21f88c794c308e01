package app.media

import android.os.Looper
import androidx.media3.common.C
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

/**
 * ProgressPollingCollector — emits playback position fractions at ~50 ms intervals.
 *
 * Player reads happen on the main thread; from other threads they are posted
 * to the main handler and awaited.
 */
internal class ProgressPollingCollector {
    /**
     * Runs until the collecting coroutine is cancelled. At 50 ms per pass this gives roughly 20
     * readings a second, plus the main-thread hop.
     */
    suspend fun collectProgress(collector: FlowCollector<Float>) {
        while (coroutineContext.isActive) {
            val result = CompletableDeferred<Float?>()
            // ExoPlayer must be accessed from its application thread. Off-main callers suspend
            // until the posted read runs.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                result.complete(readFraction())
            } else {
                ChatAudioPlayer.mainHandler.post { result.complete(readFraction()) }
            }
            val fraction: Float? = result.await()
            // A null reading skips the emit but still waits before the next poll.
            fraction?.let { collector.emit(it) }
            delay(50)
        }
    }

    // Position / duration clamped to 0..1, or null when nothing is playing or the duration is unknown.
    private fun readFraction(): Float? {
        val player = ChatAudioPlayer.player ?: return null
        if (ChatAudioPlayer.currentMessageId.value == null) return null
        // Any exception from reading the player yields null, so polling continues.
        return try {
            val dur = player.duration
            // For example, a position of 30000 ms with a duration of 120000 ms gives 0.25.
            if (dur > 0L && dur != C.TIME_UNSET) {
                (player.currentPosition.toFloat() / dur).coerceIn(0.0f, 1.0f)
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }
}
