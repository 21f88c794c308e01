/*
 * Suspending variant of stopping a circle video: it waits for the recorder to finalize the output
 * file, then dispatches it to the store as a CIRCLE video with the given duration and reply
 * target. Unlike the member stopAndSendVideoRecording, it does no compression, sends no size or
 * dimensions, and leaves the handler's recording state and timer untouched.
 */
package com.midedor.app.viewmodel.chat

import com.midedor.app.media.VideoCircleRecorder
import com.midedor.app.monitoring.DebugLog
import com.midedor.app.monitoring.DebugLogCounters
import com.midedor.app.monitoring.DebugLogSettings
import com.midedor.shared.chat.store.ChatAction
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.VideoFormat

import java.io.File

suspend fun ChatMediaHandler.stopAndSendVideoRecording(
    recorder: VideoCircleRecorder,
    outputFile: File,
    recordingDuration: Long,
    replyToId: String?,
) {
    val finalized = recorder.awaitFinalization()
    // Sends only when finalization succeeded and the file exists with at least one byte. Any other
    // outcome reports an error, and when debug logging is on, it also counts a failed upload.
    if (finalized && outputFile.exists() && outputFile.length() > 0) {
        if (DebugLogSettings.isEnabledFast()) {
            DebugLog.record(
                DebugLog.Category.MEDIA,
                "upload begin video/circle mime=video/mp4 bytes=${outputFile.length()} durationMs=$recordingDuration",
            )
            DebugLogCounters.noteMediaUpload(true)
        }
        store.dispatch(
            ChatAction.MediaUploadReady(
                localFilePath = outputFile.absolutePath,
                mimeType = "video/mp4",
                mediaType = MessageType.VIDEO,
                durationMs = recordingDuration,
                videoFormat = VideoFormat.CIRCLE,
                replyToId = replyToId,
            ),
        )
    } else {
        if (DebugLogSettings.isEnabledFast()) {
            DebugLogCounters.noteMediaUpload(false)
            DebugLog.record(
                DebugLog.Category.MEDIA,
                "upload fail video/circle finalization failed bytes=${outputFile.length()}",
            )
        }
        onError?.invoke("Video recording failed")
    }
}
