/*
 * Maps the domain Message to MessageUiModel for the chat UI. It translates enums one to one,
 * formats the time and media duration through the helpers in this package, and extracts hashtags
 * from the text. It also derives the edit, delete and pin permissions from ownership and the
 * viewer role flags passed in by the caller. formatMessageTime and pinnedPreviewText supply the
 * short timestamp and pinned-message strings.
 */
package com.midedor.app.ui.chat.util

import com.midedor.app.ui.chat.MessageStatusUi
import com.midedor.app.ui.chat.MessageUiModel
import com.midedor.app.ui.chat.ReactionUiModel
import com.midedor.app.ui.chat.ReplyQuote
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.model.MessageType
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Domain [Message] → UI [MessageUiModel].
 *   - `isRead` reflects MessageStatus.READ.
 *   - hashtags are parsed from the content, lowercased and deduplicated.
 */
fun Message.toUiModel(
    channelId: String = "",
    onRetry: (() -> Unit)? = null,
    viewerIsAdminOrMod: Boolean = false,
    viewerIsAdmin: Boolean = false,
    uploadProgress: Float = -1f,
    mediaMetadataSummary: String? = null,
): MessageUiModel = MessageUiModel(
    id = id,
    channelId = channelId,
    senderId = senderId,
    senderName = senderName,
    senderAvatarUrl = senderAvatarUrl,
    isOwn = isMine,
    content = content,
    type = when (type) {
        // This when over the domain enum is an expression and must be exhaustive, so a new domain
        // value won't compile until it is mapped here.
        MessageType.TEXT -> com.midedor.app.ui.chat.MessageType.TEXT
        MessageType.IMAGE -> com.midedor.app.ui.chat.MessageType.IMAGE
        MessageType.VIDEO -> com.midedor.app.ui.chat.MessageType.VIDEO
        MessageType.VOICE -> com.midedor.app.ui.chat.MessageType.VOICE
        MessageType.FILE -> com.midedor.app.ui.chat.MessageType.FILE
        MessageType.SYSTEM -> com.midedor.app.ui.chat.MessageType.SYSTEM
    },
    mediaUrl = mediaUrl,
    duration = mediaMetadata?.durationMs?.let { formatMediaDuration(it) },
    replyTo = replyTo?.let {
        // A quoted message with no preview text gets an empty string instead of null.
        ReplyQuote(
            messageId = it.messageId,
            authorName = it.senderName,
            text = it.contentPreview ?: "",
            type = it.type,
            mediaUrl = it.mediaUrl
        )
    },
    reactions = reactions.map {
        // The domain isReacted flag becomes isOwn, marking reactions the viewer has added.
        ReactionUiModel(
            emoji = it.emoji,
            count = it.count,
            isOwn = it.isReacted,
            users = it.users,
        )
    },
    tags = if (content != null) {
        // The lookbehind rejects a # after a letter, digit or one of / ? = &, so "page#intro" and
        // "a.com/#x" are not tags. Java's \w is ASCII-only, so the Cyrillic block is added.
        // "#Новости #новости" yields one tag, "новости".
        Regex("""(?<![A-Za-z0-9/?=&])#[\w\u0400-\u04FF]+""").findAll(content)
            .map { it.value.removePrefix("#").lowercase() }
            .distinct()
            .toList()
    } else emptyList(),
    time = formatMessageTime(createdAt),
    status = when (status) {
        MessageStatus.PENDING -> MessageStatusUi.PENDING
        MessageStatus.SENT -> MessageStatusUi.SENT
        MessageStatus.DELIVERED -> MessageStatusUi.DELIVERED
        MessageStatus.READ -> MessageStatusUi.READ
        MessageStatus.FAILED -> MessageStatusUi.FAILED
    },
    isDelivered = !isPending,
    isRead = status == MessageStatus.READ,
    readByCount = readByCount,
    forwardedFrom = mediaMetadata?.forwardedFrom,
    fileName = mediaMetadata?.fileName,
    fileSize = mediaMetadata?.fileSize,
    mimeType = mediaMetadata?.mimeType,
    waveform = mediaMetadata?.waveform,
    transcription = mediaMetadata?.transcription,
    linkPreview = mediaMetadata?.linkPreview?.let {
        // A missing domain becomes an empty string, so the UI always gets a non-null domain.
        com.midedor.app.ui.chat.LinkPreviewUi(
            url = it.url,
            title = it.title,
            description = it.description,
            imageUrl = it.image,
            domain = it.domain ?: "",
        )
    },
    onRetry = onRetry,
    isEdited = editedAt != null && !isDeleted,
    isDeleted = isDeleted,
    isPinned = isPinned,
    createdAtMs = createdAt.toEpochMilliseconds(),
    canEdit = when {
        (!isMine && !viewerIsAdminOrMod) -> false
        // Non-owners without the admin or mod role are already rejected above; system, deleted and
        // pending messages stay uneditable even for their owner.
        type == MessageType.SYSTEM -> false
        isDeleted -> false
        isPending -> false
        else -> true
    },
    canDelete = (isMine || viewerIsAdminOrMod) && !isDeleted,
    // Только админ/мод, только живое сообщение.
    canPin = viewerIsAdminOrMod && !isDeleted,
    viewerIsAdmin = viewerIsAdmin,
    videoFormat = videoFormat,
    mediaWidth = mediaMetadata?.width,
    mediaHeight = mediaMetadata?.height,
    uploadProgress = uploadProgress,
    mediaMetadataSummary = mediaMetadataSummary,
    mediaStatus = mediaStatus,
    thumbnailUrl = mediaMetadata?.thumbnailUrl,
)

/**
 * Clock time of a message in the device's current zone, both fields padded: 9:05 gives "09:05".
 */
fun formatMessageTime(instant: Instant): String {
    val time = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    return "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
}

/**
 * One-line preview of a pinned message: its text without markdown markers, or a label for its
 * media type when it has no text.
 */
fun pinnedPreviewText(message: Message): String {
    // Rendering strips markdown markers, so text made only of markup or whitespace ends up empty
    // and falls through to the type label.
    val text = message.content?.let { com.midedor.app.ui.chat.MarkdownRenderer.render(it).text.trim() }
    if (!text.isNullOrEmpty()) return text
    return when (message.type) {
        MessageType.IMAGE -> "Фото"
        MessageType.VIDEO -> "Видео-кружочек"
        MessageType.VOICE -> "Голосовое сообщение"
        // Files show their own name when metadata has one, otherwise a generic label.
        MessageType.FILE -> message.mediaMetadata?.fileName ?: "Файл"
        else -> "Медиа"
    }
}
