/*
 * Routes a single Consumer callback to one of three handlers chosen by kind, casting both
 * constructor values and the accepted value to the types that handler expects. Kind 0 tracks video
 * recording events for a CameraRecorder and reports the outcome through a CompletableDeferred.
 * Kind 1 and every other kind pass their three values straight to static methods on CameraX
 * classes.
 */
package app.media

import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.internal.CameraUseCaseAdapter
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import kotlinx.coroutines.CompletableDeferred

// One consumer class shared by several callbacks; kind selects which one runs.
class ForwardingConsumer(
    private val first: Any?,
    private val kind: Int,
    private val second: Any?
) : Consumer<Any?> {
    override fun accept(value: Any?) {
        when (kind) {
            0 -> {
                val recorder = first as CameraRecorder
                @Suppress("UNCHECKED_CAST")
                val signal = second as CompletableDeferred<Boolean>
                val event = value as VideoRecordEvent
                // Only Start and Finalize change state, and other recording events are ignored. On
                // a Finalize with an error, the recorder's output file is deleted before the
                // signal completes with false, so awaiters see the failure only after that
                // cleanup.
                if (event is VideoRecordEvent.Start) {
                    recorder.isRecording = true
                } else if (event is VideoRecordEvent.Finalize) {
                    recorder.isRecording = false
                    if (event.hasError()) {
                        recorder.outputFile?.delete()
                        signal.complete(false)
                    } else {
                        signal.complete(true)
                    }
                }
            }
            1 -> CameraUseCaseAdapter.b(first as Surface, second as SurfaceTexture, value as SurfaceRequest.Result)
            else -> DualSurfaceProcessor.e(first as DualSurfaceProcessor, second as SurfaceOutput, value as SurfaceOutput.Event)
        }
    }
}
