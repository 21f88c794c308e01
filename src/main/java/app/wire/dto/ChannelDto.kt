/*
 * Serializable channel record combining identity, member and unread counts, the latest message and
 * per-kind permission flags. Only id and name are required when decoding; any omitted field takes
 * its default.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

/**
 * Text, voice, video and reactions default to allowed, and the dm-prefixed fields default to null.
 */
@Serializable
data class ChannelDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val type: String = "public",
    val memberCount: Int = 0,
    val onlineCount: Int = 0,
    val unreadCount: Int = 0,
    val lastMessage: MessageDto? = null,
    val allowText: Boolean = true,
    val allowVoice: Boolean = true,
    val allowVideo: Boolean = true,
    val allowReactions: Boolean = true,
    val canSendText: Boolean = true,
    val dmCounterpartyId: String? = null,
    val dmCounterpartyAvatarUrl: String? = null,
    val avatarEmoji: String? = null
)
