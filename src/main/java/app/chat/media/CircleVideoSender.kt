/*
 * Ends a circle video recording, either by handing the recorded file to the chat as an upload
 * request or by reporting failure through the controller. The file, duration and reply target are
 * fixed at construction. run suspends in waitForCamera, so it must be called from a coroutine.
 */
package app.chat.media

import app.chat2.MediaUploadReady
import app.log.DebugLog
import app.log.LogCategory
import app.log.RequestStats
import app.media.CameraRecorder
import app.property.ScreenHelpers
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.VideoFormat
import java.io.File

/**
 * Ждёт завершения записи; при успехе отправляет кружок на загрузку,
 * иначе сообщает об ошибке.
 */
internal class CircleVideoSender(
    private val cameraRecorder: CameraRecorder,
    private val file: File,
    private val controller: VideoRecorderController,
    private val durationMs: Long,
    private val replyToId: String
) {
    suspend fun run() {
        val ready: Boolean = cameraRecorder.waitForCamera()
        // A ready camera is not enough on its own: a missing or zero-byte file also takes the
        // failure branch, so an empty recording is never uploaded.
        if (ready && file.exists() && file.length() > 0) {
            // Logging and upload statistics depend on ScreenHelpers.enabled, and the dispatch
            // below does not.
            if (ScreenHelpers.enabled) {
                DebugLog.log(LogCategory.MEDIA, "upload begin video/circle mime=video/mp4 bytes=${file.length()} durationMs=$durationMs")
                RequestStats.recordUpload(true)
            }
            val type = MessageType.VIDEO
            val format = VideoFormat.CIRCLE
            controller.viewModel.dispatch(MediaUploadReady(
                localFilePath = file.absolutePath,
                mimeType = "video/mp4",
                mediaType = type,
                videoFormat = format,
                durationMs = durationMs,
                replyToId = replyToId
            ))
        } else {
            if (ScreenHelpers.enabled) {
                RequestStats.recordUpload(false)
                // File.length() returns 0 for a missing file, so that case logs bytes=0.
                DebugLog.log(LogCategory.MEDIA, "upload fail video/circle finalization failed bytes=${file.length()}")
            }
            // If no onFailure callback is set, a failed recording ends without any report.
            controller.onFailure?.invoke("Video recording failed")
        }
    }
}
