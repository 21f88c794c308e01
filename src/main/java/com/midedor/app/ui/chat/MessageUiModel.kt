/*
 * Holds, as one immutable value, what a chat screen needs to draw one message: its sender, text or
 * media, reply, reactions, delivery and read state, edit, delete and pin permissions, and upload
 * details.
 */
package com.midedor.app.ui.chat

import com.midedor.shared.domain.model.MediaStatus
import com.midedor.shared.domain.model.VideoFormat

/**
 * Only id, senderId, senderName and time lack defaults, so those four build a minimal message. The
 * generated equals and hashCode include onRetry, a lambda compared by reference, so two otherwise
 * equal models with different lambda instances are unequal.
 */
data class MessageUiModel(
    val id: String,
    val channelId: String = "",
    val senderId: String,
    val senderName: String,
    val senderAvatarUrl: String? = null,
    val isOwn: Boolean = false,
    val content: String? = null,
    val type: MessageType = MessageType.TEXT,
    val mediaUrl: String? = null,
    val duration: String? = null,
    val replyTo: ReplyQuote? = null,
    val reactions: List<ReactionUiModel> = emptyList(),
    val tags: List<String> = emptyList(),
    val time: String,
    val status: MessageStatusUi = MessageStatusUi.SENT,
    val isDelivered: Boolean = true,
    val isRead: Boolean = false,
    val readByCount: Int = 0,
    val forwardedFrom: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val mimeType: String? = null,
    val isAdmin: Boolean = false,
    val linkPreview: LinkPreviewUi? = null,
    val waveform: List<Float>? = null,
    val transcription: String? = null,
    val onRetry: (() -> Unit)? = null,
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    val isPinned: Boolean = false,
    val createdAtMs: Long = 0L,
    val canEdit: Boolean = false,
    val canDelete: Boolean = false,
    val canPin: Boolean = false,
    val viewerIsAdmin: Boolean = false,
    val videoFormat: VideoFormat = VideoFormat.RECTANGLE,
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
    val uploadProgress: Float = -1f,
    val uploadStage: String? = null,
    val mediaMetadataSummary: String? = null,
    val mediaStatus: MediaStatus = MediaStatus.READY,
    val thumbnailUrl: String? = null,
)
