/*
 * Serializable wire shape of one message, with sender, reply, media and reactions nested as other
 * DTOs; timestamps stay unparsed strings.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, channelId, senderId, createdAt or clientNonce is missing; every other
 * field falls back to its default, such as type "text".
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
    val replyTo: ReplyToDto? = null,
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
    val clientNonce: String
) {
    // Serialized, but left out of equals, hashCode and toString
    val isFlagged: Boolean = false
}
