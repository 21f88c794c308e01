/*
 * Holds the mutable recording state that the media helpers share. RecorderAmplitudePoller writes
 * amplitudeFlow, RecordingTimerLoop writes elapsedSeconds and calls onDone, and CircleVideoSender
 * dispatches through viewModel or reports through onFailure. prepare must run before recording,
 * because recorder stays null until then and the poller then records only zeros.
 */
package app.chat.media

import android.content.Context
import app.api.ChunkedUploadService
import app.media.CameraRecorder
import app.state.AudioRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Состояние и методы записи видео.
 */
class VideoRecorderController(
    val viewModel: ChatEventChannel,
    val mediaApi: ChunkedUploadService,
    val scope: CoroutineScope
) {
    val amplitudeFlow = MutableStateFlow<List<Int>>(emptyList())
    /**
     * Observers read this read-only view, and writers go through amplitudeFlow.
     */
    val amplitudeState = amplitudeFlow.asStateFlow()

    var recorder: AudioRecorder? = null
    var mediaCompressor: CameraRecorder? = null
    var appContext: Context? = null
    var videoSink: Job? = null
    var audioSink: Job? = null

    var recording = false
    var starting = false
    var stopping = false
    var outputPath: String? = null
    var elapsedSeconds = 0L
    var maxDuration = 0f
    var onFailure: ((String) -> Unit)? = null
    var onProgress: ((Float, Float) -> Unit)? = null
    var onDone: (() -> Unit)? = null

    /**
     * State is reset before the callbacks run, and onDone runs before onFailure, so both callbacks
     * already see recording false and no output path.
     */
    fun fail(msg: String) {
        recording = false
        outputPath = null
        onDone?.invoke()
        onFailure?.invoke(msg)
    }

    fun prepare(ctx: Context) {
        // Repeated calls keep the first recorder and context. Only the application context is
        // stored, so no shorter-lived context is held.
        if (recorder != null) return
        appContext = ctx.applicationContext
        recorder = AudioRecorder(ctx.applicationContext)
        mediaCompressor = CameraRecorder(ctx.applicationContext)
    }
}
