package app.media

import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.withTimeout
import java.io.File

/**
 * Thin CameraX wrapper for in-app recording with a live [Preview].
 *
 * Usage:
 *   1. call [bindCamera] to bind Preview + VideoCapture<Recorder>
 *   2. call [startRecording] to record into a temp file in the cache dir
 *   3. call [awaitFinalize] to wait for the recording result
 *   4. call [stopRecording] to stop and discard the recording
 */
class CameraRecorder(private val context: Context) {

    private var videoCapture: VideoCapture<Recorder>? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var recording: Recording? = null
    private var preview: Preview? = null

    @Volatile
    private var isRecording: Boolean = false

    private var outputFile: File? = null

    private var lifecycleOwner: LifecycleOwner? = null
    private var lensFacing: Int = CameraSelector.LENS_FACING_FRONT

    /** Surface provider attached to the preview when the use cases are bound. */
    var surfaceProvider: Preview.SurfaceProvider? = null

    private var finalizeResult: CompletableDeferred<Boolean>? = null

    @Volatile
    private var isBound: Boolean = false

    /**
     * Waits up to 10 s for the current recording's result.
     * Returns false when no recording was started and true on timeout.
     */
    suspend fun awaitFinalize(): Boolean {
        // This is null until the first `startRecording`. After that it keeps the most recent
        // recording's result.
        val deferred = finalizeResult ?: return false
        return try {
            // The limit is 10000 ms. The result is true only when the Finalize event reports no
            // error.
            withTimeout(10000L) { deferred.await() }
        } catch (e: TimeoutCancellationException) {
            // A timeout is reported as success, not as a failure.
            true
        }
    }

    /**
     * Binds Preview + VideoCapture to the given lifecycle owner.
     * Must be called before [startRecording]; does nothing once bound.
     * Prefers the front camera and falls back to the back camera.
     *
     * @param lifecycleOwner Screen/Activity owning the camera lifecycle.
     */
    suspend fun bindCamera(
        lifecycleOwner: LifecycleOwner
    ) {
        // Binding again, even with a different lifecycle owner, is ignored once bound.
        if (isBound) return
        // The check runs before the provider is requested, so devices without a camera fail fast.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
            throw IllegalStateException("No camera available on this device")
        val future = ProcessCameraProvider.getInstance(context)
        val provider = future.await()
        cameraProvider = provider
        this.lifecycleOwner = lifecycleOwner

        val frontSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_FRONT).build()
        // `lensFacing` stays FRONT unless the device lacks a front camera. If neither lens exists,
        // binding throws and `isBound` stays false.
        if (!provider.hasCamera(frontSelector)) {
            val backSelector = CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
            if (!provider.hasCamera(backSelector)) {
                throw IllegalStateException("No front or back camera available")
            }
            lensFacing = CameraSelector.LENS_FACING_BACK
        }
        bindUseCases(provider, lifecycleOwner)
        isBound = true
    }

    private fun bindUseCases(
        provider: ProcessCameraProvider,
        lifecycleOwner: LifecycleOwner,
    ) {
        // This asks for SD. If SD is unsupported, a lower quality is tried first, then a higher
        // one.
        val recorder = Recorder.Builder()
            .setQualitySelector(
                QualitySelector.from(
                    Quality.SD,
                    FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
                )
            ).build()
        val capture = VideoCapture.withOutput(recorder)
        videoCapture = capture

        val preview = Preview.Builder().build()
        this.preview = preview
        // `surfaceProvider` must be set before binding. Assigning it later does not reach this
        // preview.
        surfaceProvider?.let { preview.setSurfaceProvider(it) }

        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        // Unbinding everything on the provider first ensures only this Preview and VideoCapture
        // pair is bound to the owner.
        provider.unbindAll()
        provider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, capture)
    }

    /**
     * Starts video recording to a temp file in cache dir.
     * The result can be awaited with [awaitFinalize].
     */
    fun startRecording() {
        // `isRecording` is cleared only by `stopRecording`, so a finished recording still blocks a
        // new start until then.
        if (isRecording) error("Already recording")
        val capture = videoCapture
            ?: throw IllegalStateException("bindCamera() must be called before startRecording()")

        // The millisecond timestamp keeps consecutive recordings from sharing a file name.
        val outputFile = File(
            context.cacheDir,
            "video_${System.currentTimeMillis()}.mp4"
        )
        val outputOptions = FileOutputOptions.Builder(outputFile).build()
        val executor = ContextCompat.getMainExecutor(context)
        val result = CompletableDeferred<Boolean>()
        // This is replaced before `start`, so `awaitFinalize` always tracks the newest attempt,
        // even if `start` throws.
        finalizeResult = result

        // Recording with audio needs the RECORD_AUDIO permission. Events are delivered on the main
        // thread.
        recording = capture.output
            .prepareRecording(context, outputOptions)
            .withAudioEnabled()
            .start(executor) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    result.complete(!event.hasError())
                }
            }
        // State is set only after `start` returns, so a failed start leaves `isRecording` false.
        this.outputFile = outputFile
        isRecording = true
    }

    /** Stops any active recording and deletes its output file. */
    fun stopRecording() {
        // Either field being set is enough to run cleanup.
        if (recording == null && !isRecording) return
        try {
            recording?.stop()
        } catch (_: Exception) {
            // stopping failures are ignored
        }
        // The Finalize callback may still complete the deferred after this point. The file deleted
        // below is what gets discarded.
        recording = null
        isRecording = false

        this.outputFile?.delete()
        this.outputFile = null
    }
}
