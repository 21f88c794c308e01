/*
 * The controller's recording flag is raised and onDone fired before any I/O. The flag is lowered
 * again only once the copy has succeeded, or when the coroutine is cancelled. An unreadable source
 * and any later exception both end in VideoRecorderController.fail with a message. On success the
 * file path, MIME type, reply id, caption and the metadata read from the copied file are packed
 * into a single MediaUploadReady, which goes to the view model's send.
 */
package app.chat.media

import android.content.Context
import android.net.Uri
import app.chat.compose.ChatComposables
import app.chat.ui3.ChatUiHelpers
import app.chat2.MediaUploadReady
import app.log.DebugLog
import app.log.EventLog
import app.log.LogCategory
import app.log.RequestStats
import com.midedor.shared.domain.model.MessageType
import diagnostics.NetworkStats
import util.StringUtils
import java.io.File
import java.util.concurrent.CancellationException

/** Copies an image URI into the pending media folder, reads its metadata and passes it on for sending. */
internal suspend fun ImageUploadTask(
    chatViewModel: VideoRecorderController,
    context: Context,
    uri: Uri,
    replyToId: String,
    caption: String
) {
    chatViewModel.recording = true
    chatViewModel.onDone?.invoke()
    try {
        // A resolver that reports no type falls back to image/jpeg, which later maps to the .jpg
        // extension.
        val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
        // Only png, webp and gif are recognised, so for example image/heic still gets .jpg while
        // image/png gets .png.
        val ext = when {
            StringUtils.containsText(mimeType, "png", false) -> ".png"
            StringUtils.containsText(mimeType, "webp", false) -> ".webp"
            StringUtils.containsText(mimeType, "gif", false) -> ".gif"
            else -> ".jpg"
        }
        val tempName = "chat_img_${System.currentTimeMillis()}"
        val pendingDir = File(context.filesDir, "pending_media")
        if (!pendingDir.exists()) {
            pendingDir.mkdirs()
        }
        // createTempFile inserts a unique part between prefix and suffix, so two calls in the same
        // millisecond still get distinct files.
        val output = File.createTempFile(tempName, ext, pendingDir)
        // A null stream from the resolver and a zero-byte copy both yield 0 and take the
        // unreadable-image path below.
        val copied = context.contentResolver.openInputStream(uri)?.use { input ->
            output.outputStream().use { out -> ChatComposables.copyStream(input, out, bufSize = 16384) }
        } ?: 0L
        if (copied <= 0L) {
            try {
                output.delete()
            } catch (e: Exception) {
                // a temp file that cannot be deleted is left behind
            }
            VideoRecorderController.fail(chatViewModel, "Не удалось прочитать изображение")
            return
        }
        // The flag is cleared only after a successful copy; failures from here on are reported
        // through fail instead.
        chatViewModel.recording = false
        chatViewModel.onDone?.invoke()
        val meta = ChatUiHelpers.readMediaInfo(output, mimeType)
        val defaultCaption = ChatUiHelpers.formatMediaInfo(meta)
        if (defaultCaption.isNotEmpty()) {
            chatViewModel.onProgress?.invoke(output.absolutePath, defaultCaption)
        }
        EventLog.logInfo("media.image_upload_start", mapOf("bytes" to output.length(), "mime" to mimeType))
        if (NetworkStats.enabled) {
            // Dimensions are logged only when width is positive, e.g. width 1080 and height 1920
            // give "1080x1920".
            val mp = if ((meta.width ?: 0) > 0) "${meta.width}x${meta.height}" else ""
            DebugLog.log(LogCategory.MEDIA, "upload begin image mime=$mimeType bytes=${output.length()} $mp")
            RequestStats.recordUpload(true)
        }
        chatViewModel.viewModel.send(MediaUploadReady(
            localFilePath = output.absolutePath,
            mediaType = MessageType.IMAGE,
            mimeType = mimeType,
            replyToId = replyToId,
            caption = caption,
            width = meta.width,
            height = meta.height,
            durationMs = meta.durationMs,
            fileSize = meta.size
        ))
        EventLog.logInfo("media.image_upload_done", emptyMap())
    } catch (e: CancellationException) {
        chatViewModel.recording = false
        chatViewModel.onDone?.invoke()
        throw e
    } catch (e: Exception) {
        VideoRecorderController.fail(chatViewModel, "Ошибка: ${e.message}")
    }
}
