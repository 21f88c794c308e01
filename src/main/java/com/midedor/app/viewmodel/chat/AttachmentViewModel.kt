/*
 * Keeps at most one attachment that the user has chosen but not yet sent, and turns it into a send
 * call on ChatMediaHandler. Each attach call replaces whatever was pending. Every change,
 * including clearing, goes through set, so onPendingAttachmentChanged fires once per change.
 */
package com.midedor.app.viewmodel.chat

import android.content.Context
import android.net.Uri

/**
 * Manages attachment selection and sending.
 * Holds the pending attachment state and hands it to [ChatMediaHandler] for sending.
 */
class AttachmentViewModel(
    private val mediaHandler: ChatMediaHandler,
) {
    private var _pendingAttachment: PendingAttachment? = null

    /**
     * Callback invoked when pendingAttachment changes.
     */
    var onPendingAttachmentChanged: ((PendingAttachment?) -> Unit)? = null

    private fun set(value: PendingAttachment?) {
        _pendingAttachment = value
        onPendingAttachmentChanged?.invoke(value)
    }

    fun attachImage(uri: Uri) {
        set(PendingAttachment.Image(uri = uri))
    }

    fun attachVideo(uri: Uri, videoFormat: String, durationMs: Long? = null) {
        set(PendingAttachment.Video(uri = uri, videoFormat = videoFormat, durationMs = durationMs))
    }

    fun attachFile(uri: Uri, fileName: String, sizeBytes: Long, mimeType: String) {
        set(PendingAttachment.File(
            uri = uri,
            fileName = fileName,
            sizeBytes = sizeBytes,
            mimeType = mimeType,
        ))
    }

    fun clearAttachment() {
        set(null)
    }

    fun currentAttachment(): PendingAttachment? = _pendingAttachment

    /**
     * Clears the pending attachment and sends it through [ChatMediaHandler].
     * Does nothing when no attachment is pending.
     */
    fun sendPendingAttachment(ctx: Context, replyToId: String?, caption: String?) {
        val attachment = _pendingAttachment ?: return
        set(null)
        when (attachment) {
            is PendingAttachment.Image ->
                mediaHandler.sendImageFromUri(ctx, attachment.uri, replyToId, caption)
            is PendingAttachment.Video ->
                mediaHandler.sendFileFromUri(ctx, attachment.uri, replyToId, caption, attachment.videoFormat)
            is PendingAttachment.File ->
                mediaHandler.sendFileFromUri(ctx, attachment.uri, replyToId, caption)
        }
    }

    fun release() {
        // Drops the state and the callback without notifying anyone, unlike clearAttachment.
        _pendingAttachment = null
        onPendingAttachmentChanged = null
    }
}
