/*
 * Serializable record of a channel's hashtag label, with optional pin flag and order.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChannelHashtagDto(
    val id: String,
    val channelId: String,
    val label: String,
    val isPinned: Boolean = false,
    val pinOrder: Int? = null,
    val createdAt: String? = null,
)
