/*
 * Carries every value a chat message row needs as one immutable data class. It covers sender and
 * content fields, delivery state, permission flags and media upload details.
 */
package app.chat.ui3

import com.midedor.shared.domain.model.MediaStatus
import com.midedor.shared.domain.model.VideoFormat
import kotlin.jvm.functions.Function0

/**
 * isAdmin and uploadStage have defaults but sit between required parameters, so callers can only
 * omit them by naming the later arguments. onRetry takes part in the generated equals, so two
 * otherwise equal models holding different retry lambda instances compare unequal.
 */
data class MessageUiModel(
    val id: String, val channelId: String, val senderId: String,
    val senderName: String, val senderAvatarUrl: String?, val isOwn: Boolean,
    val content: String?, val type: MessageKind, val mediaUrl: String?,
    val duration: String?, val replyTo: ReplyQuote?, val reactions: List<Any>,
    val tags: List<Any>, val time: String, val status: DeliveryStatus,
    val isDelivered: Boolean, val isRead: Boolean, val readByCount: Int,
    val forwardedFrom: String?, val fileName: String?, val fileSize: Long?,
    val mimeType: String?, val isAdmin: Boolean = false, val linkPreview: LinkPreviewUi?,
    val waveform: List<Any>?, val transcription: String?,
    val onRetry: Function0<Unit>?, val isEdited: Boolean, val isDeleted: Boolean,
    val isPinned: Boolean, val createdAtMs: Long, val canEdit: Boolean, val canDelete: Boolean,
    val canPin: Boolean, val viewerIsAdmin: Boolean, val videoFormat: VideoFormat,
    val mediaWidth: Int?, val mediaHeight: Int?, val uploadProgress: Float,
    val uploadStage: String? = null, val mediaMetadataSummary: String?, val mediaStatus: MediaStatus,
    val thumbnailUrl: String?
)
