/*
 * Holds one chat message with its media, reply, reactions, pin and moderation data. Only id,
 * channelId, senderId, senderName and createdAt must be given. videoFormat and mediaStatus default
 * to RECTANGLE and READY, the same values their fromString fallbacks return.
 */
package com.midedor.shared.domain.model

import kotlinx.datetime.Instant

/**
 * A chat message as the app keeps it. isMine is computed on the client; status is local delivery
 * state (PENDING for optimistic rows).
 */
data class Message(
    val id: String,
    val channelId: String,
    val senderId: String,
    val senderName: String,
    val senderAvatarUrl: String? = null,
    val content: String? = null,
    val type: MessageType = MessageType.TEXT,
    val mediaUrl: String? = null,
    val mediaMetadata: MediaMetadata? = null,
    val replyTo: ReplyInfo? = null,
    val reactions: List<MessageReaction> = emptyList(),
    val tags: List<String> = emptyList(),
    val status: MessageStatus = MessageStatus.SENT,
    val createdAt: Instant,
    val editedAt: Instant? = null,
    val deletedAt: Instant? = null,
    val readByCount: Int = 0,
    val isDeleted: Boolean = false,
    val isFlagged: Boolean = false,
    val isMine: Boolean = false,
    val isPinned: Boolean = false,
    val pinnedAt: Instant? = null,
    val pinnedById: String? = null,
    val videoFormat: VideoFormat = VideoFormat.RECTANGLE,
    val mediaStatus: MediaStatus = MediaStatus.READY,
    val clientNonce: String? = null,
    val localId: String? = null,
) {
    /**
     * Derived from status on every read, so a copy with a new status updates it without a separate
     * field; only PENDING counts as pending.
     */
    val isPending: Boolean get() = status == MessageStatus.PENDING
}
