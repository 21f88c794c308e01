/*
 * Reads the controller's recorder again on every tick, so a recorder that is set or cleared
 * mid-loop is picked up on the next sample. The loop stops only when the scope becomes inactive.
 */
package app.chat.media

import android.media.MediaRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Каждые 100 мс опрашивает maxAmplitude рекордера, держит последние 50 значений
 * и публикует их в amplitudeFlow.
 */
internal class RecorderAmplitudePoller(
    private val controller: VideoRecorderController,
    private val scope: CoroutineScope
) {
    suspend fun run() {
        val buffer = ArrayList<Int>()
        while (scope.isActive) {
            delay(100L)
            val recorder = controller.recorder
            // With no recorder, a recorder that is not recording, or a read that throws, 0 is
            // stored, so the history keeps a steady 100 ms spacing.
            val amp = if (recorder != null && recorder.isRecording) {
                try {
                    (recorder.mediaRecorder as MediaRecorder?)?.maxAmplitude ?: 0
                } catch (e: Exception) {
                    0
                }
            } else 0
            buffer.add(amp)
            // The 51st sample pushes out the oldest one, so the window holds at most 50 samples,
            // about 5 s.
            if (buffer.size > 50) buffer.removeAt(0)
            // A copy is published, so later buffer changes never alter a value that observers
            // already hold.
            val vector = buffer.toList()
            controller.amplitudeFlow.value = vector
        }
    }
}
