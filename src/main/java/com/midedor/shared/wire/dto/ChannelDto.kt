package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/**
 * Every field but id and name has a default, so payloads may omit them; a missing permission flag
 * means allowed, a missing count means zero.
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
    // Per-channel write gate.
    val canSendText: Boolean = true,
    // DM-only: user id of the other participant
    val dmCounterpartyId: String? = null,
    // DM-only: avatar of the other participant.
    val dmCounterpartyAvatarUrl: String? = null,
    val avatarEmoji: String? = null,
)
