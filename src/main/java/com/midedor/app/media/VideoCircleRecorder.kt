/*
 * Records a short video clip with audio through CameraX into the app cache directory, with a live
 * preview. A caller first suspends in bindCamera, which obtains the camera provider, picks the
 * front lens (or the back lens if there is no front one) and binds a Preview and a VideoCapture to
 * the given lifecycle. setSurfaceProvider attaches the on-screen view, and switchCamera rebinds
 * the same use cases to the other lens. startRecording creates the output file and registers an
 * event listener that completes finalizeSignal, and stopRecording followed by awaitFinalization
 * reports whether the file was written. The isRecording flag is shared between the caller's thread
 * and that listener.
 */
package com.midedor.app.media

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.CameraInfoUnavailableException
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
 * Holds one CameraX binding at a time, and every rebind replaces the videoCapture and preview
 * fields.
 */
class VideoCircleRecorder(private val context: Context) {

    private var cameraProvider: ProcessCameraProvider? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var preview: Preview? = null
    private var recording: Recording? = null
    private var outputFile: File? = null
    /**
     * Replaced on each startRecording and completed by the Finalize event, so awaitFinalization
     * only ever sees the latest recording.
     */
    private var finalizeSignal: CompletableDeferred<Boolean>? = null

    /**
     * Starts as front, bindCamera moves it to back only when no front camera exists, and
     * switchCamera toggles it.
     */
    private var currentLensFacing: Int = CameraSelector.LENS_FACING_FRONT

    private var lifecycleOwnerRef: LifecycleOwner? = null
    /**
     * Kept while preview is null so that the next bindUseCases can apply it to the new Preview.
     */
    private var pendingSurfaceProvider: Preview.SurfaceProvider? = null

    /**
     * Volatile because isRecording is written both by callers and by the recording listener on the
     * main executor.
     */
    @Volatile private var isBound = false
    @Volatile private var isRecording = false

    val hasCamera: Boolean
        get() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    // ── Setup ──────────────────────────────────────────────────────────────

    @Throws(CameraInfoUnavailableException::class)
    suspend fun bindCamera(lifecycleOwner: LifecycleOwner) {
        // Repeated calls do nothing until unbindCamera clears isBound.
        if (isBound) return
        if (!hasCamera) throw IllegalStateException("No camera available on this device")

        val provider = ProcessCameraProvider.getInstance(context).await()
        cameraProvider = provider
        lifecycleOwnerRef = lifecycleOwner

        // hasCamera can throw CameraInfoUnavailableException, which propagates to the caller as
        // declared.
        val hasFront = provider.hasCamera(
            CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build()
        )
        if (!hasFront) {
            val hasBack = provider.hasCamera(
                CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
            )
            if (!hasBack) throw IllegalStateException("No front or back camera available")
            currentLensFacing = CameraSelector.LENS_FACING_BACK
        }

        bindUseCases(provider, lifecycleOwner)
        isBound = true
    }

    private fun bindUseCases(provider: ProcessCameraProvider, lifecycleOwner: LifecycleOwner) {
        // SD is requested; if it is unsupported, the fallback takes the nearest lower quality, or
        // a higher one when nothing lower exists.
        val qualitySelector = QualitySelector.from(
            Quality.SD,
            FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
        )
        val recorder = Recorder.Builder().setQualitySelector(qualitySelector).build()
        val newVideoCapture = VideoCapture.withOutput(recorder)
        videoCapture = newVideoCapture

        val newPreview = Preview.Builder().build()
        preview = newPreview
        // Because of this step, setSurfaceProvider works whether it is called before or after
        // binding.
        pendingSurfaceProvider?.let { newPreview.setSurfaceProvider(it) }

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(currentLensFacing)
            .build()

        // Unbinding first removes the use cases of a previous lens before the new pair is bound,
        // and the camera then starts and stops with the owner's lifecycle.
        provider.unbindAll()
        provider.bindToLifecycle(lifecycleOwner, cameraSelector, newPreview, newVideoCapture)
    }

    fun setSurfaceProvider(surfaceProvider: Preview.SurfaceProvider) {
        pendingSurfaceProvider = surfaceProvider
        val p = preview
        if (p != null) {
            p.setSurfaceProvider(surfaceProvider)
        } else if (isBound) {
            // Bound without a preview: rebind so the new preview picks up the surface provider
            val provider = cameraProvider ?: return
            val owner    = lifecycleOwnerRef ?: return
            bindUseCases(provider, owner)
        }
    }

    /**
     * Returns the lens now in use; it is unchanged while recording, before binding, or when the
     * target lens is absent. For example, if front is active and a back camera exists, it rebinds
     * and returns LENS_FACING_BACK.
     */
    fun switchCamera(): Int {
        if (isRecording) return currentLensFacing
        val provider = cameraProvider ?: return currentLensFacing
        val owner    = lifecycleOwnerRef ?: return currentLensFacing
        val targetLensFacing = if (currentLensFacing == CameraSelector.LENS_FACING_FRONT)
            CameraSelector.LENS_FACING_BACK
        else
            CameraSelector.LENS_FACING_FRONT
        // A failed lookup counts as the lens being unavailable, so the current binding is kept.
        val targetAvailable = try {
            provider.hasCamera(CameraSelector.Builder().requireLensFacing(targetLensFacing).build())
        } catch (_: CameraInfoUnavailableException) {
            false
        }
        if (!targetAvailable) return currentLensFacing
        currentLensFacing = targetLensFacing
        bindUseCases(provider, owner)
        return currentLensFacing
    }

    // ── Recording ──────────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    fun startRecording(): File {
        check(!isRecording) { "Already recording" }

        val videoCapture = videoCapture ?: error("bindCamera() must be called before startRecording()")

        val file = File(context.cacheDir, "video_${System.currentTimeMillis()}.mp4")
        val outputOptions = FileOutputOptions.Builder(file).build()
        // Recording events are delivered on the main thread.
        val executor = ContextCompat.getMainExecutor(context)

        val signal = CompletableDeferred<Boolean>()
        finalizeSignal = signal

        recording = videoCapture.output
            .prepareRecording(context, outputOptions)
            .withAudioEnabled()
            .start(executor) { recordEvent ->
                if (recordEvent is VideoRecordEvent.Start) {
                    isRecording = true
                } else if (recordEvent is VideoRecordEvent.Finalize) {
                    isRecording = false
                    if (recordEvent.hasError()) {
                        outputFile?.delete()
                        signal.complete(false)
                    } else {
                        signal.complete(true)
                    }
                }
            }
        outputFile = file
        // Set at once rather than waiting for Start, so a second start or a lens switch is refused
        // immediately.
        isRecording = true
        return file
    }

    /**
     * Returns false when no recording has been started; otherwise it waits up to 10,000 ms for the
     * Finalize result. It is meant to be called after stopRecording.
     */
    suspend fun awaitFinalization(): Boolean {
        val signal = finalizeSignal ?: return false
        return try {
            withTimeout(10_000L) { signal.await() }
        } catch (e: TimeoutCancellationException) {
            // A timeout is reported as failure
            false
        }
    }

    fun stopRecording(): File? {
        if (!isRecording && recording == null) return null
        return try {
            // stop returns before the file is finalized, so the returned file is complete only
            // once awaitFinalization yields true.
            recording?.stop()
            recording = null
            isRecording = false
            outputFile
        } catch (e: Exception) {
            recording = null
            isRecording = false
            outputFile?.delete()
            null
        }
    }

    /**
     * Stops the recording and deletes the output; a later Finalize event can still complete the
     * old signal.
     */
    fun cancelRecording() {
        if (recording == null && !isRecording) return
        try { recording?.stop() } catch (_: Exception) {}
        recording = null
        isRecording = false
        outputFile?.delete()
        outputFile = null
    }

    val isCurrentlyRecording: Boolean get() = isRecording

    fun unbindCamera() {
        if (!isBound) return
        try {
            if (isRecording) cancelRecording()
            cameraProvider?.unbindAll()
        } catch (_: Exception) {}
        videoCapture = null
        preview = null
        isBound = false
    }

    /**
     * Unlike unbindCamera, this also drops the provider, the owner and the surface provider, so
     * bindCamera must be called again before any further use.
     */
    fun release() {
        cancelRecording()
        try { cameraProvider?.unbindAll() } catch (_: Exception) {}
        videoCapture = null
        preview = null
        cameraProvider = null
        lifecycleOwnerRef = null
        pendingSurfaceProvider = null
        isBound = false
    }
}
