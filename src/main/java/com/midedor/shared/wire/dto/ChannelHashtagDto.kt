/*
 * Holds a serializable channel hashtag; missing pin and creation fields decode as false or null.
 */
package com.midedor.shared.wire.dto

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
