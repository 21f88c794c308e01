/*
 * Models one serialized chat message with optional sender, reply, reaction and media details, and
 * derives display values such as sender name and deleted state from those fields.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/**
 * Only id, channelId, senderId and createdAt have no defaults, so decoding fails without them.
 */
@Serializable
data class MessageDto(
    val id: String,
    val channelId: String,
    val senderId: String,
    val sender: MessageSenderDto? = null,
    val content: String? = null,
    val type: String = "text",
    val mediaUrl: String? = null,
    val mediaMetadata: MediaMetadataDto? = null,
    val tags: List<String> = emptyList(),
    val replyToId: String? = null,
    val replyTo: ReplyInfoDto? = null,
    val reactions: List<MessageReactionDto> = emptyList(),
    val readByCount: Int = 0,
    val createdAt: String,
    val editedAt: String? = null,
    val deletedAt: String? = null,
    val isPinned: Boolean = false,
    val pinnedAt: String? = null,
    val pinnedById: String? = null,
    val videoFormat: String? = null,
    val mediaStatus: String? = null,
    val clientNonce: String = ""
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it; only this class can set it.
     */
    var isMine: Boolean = false
        private set

    // Serialized, but left out of equals, hashCode and toString
    val isFlagged: Boolean = false

    val senderName: String get() = sender?.name ?: "Unknown"

    val senderAvatarUrl: String? get() = sender?.avatarUrl

    /**
     * Any non-null deletedAt marks the message deleted.
     */
    val isDeleted: Boolean get() = deletedAt != null
}
