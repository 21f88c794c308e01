package app.chat.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Таймер записи: каждые 1000 мс увеличивает счётчик, пишет его в elapsedSeconds и вызывает onDone. */
internal class RecordingTimerLoop(
    private val controller: VideoRecorderController,
    private val scope: CoroutineScope
) {
    suspend fun run() {
        var elapsed = 0L
        while (scope.isActive) {
            delay(1000L)
            // Adds 1 per 1000 ms tick, so after three ticks elapsedSeconds holds 3.
            elapsed += 1L
            controller.elapsedSeconds = elapsed
            controller.onDone?.invoke()
        }
    }
}
