/*
 * Immutable channel snapshot: only id and name are required, and every other field falls back to a
 * default.
 */
package com.midedor.shared.domain.model

/**
 * The defaults describe a public channel with zero counts and all actions allowed.
 */
data class Channel(
    val id: String,
    val name: String,
    val description: String? = null,
    val type: ChannelType = ChannelType.PUBLIC,
    val memberCount: Int = 0,
    val onlineCount: Int = 0,
    val unreadCount: Int = 0,
    val lastMessage: Message? = null,
    val permissions: ChannelPermissions = ChannelPermissions(),
    val canSendText: Boolean = true,
    val dmCounterpartyId: String? = null,
    val dmCounterpartyAvatarUrl: String? = null,
    val avatarEmoji: String? = null,
)
