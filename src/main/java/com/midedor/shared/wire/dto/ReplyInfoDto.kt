package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/**
 * Preview of the message being replied to.
 */
@Serializable
data class ReplyInfoDto(
    val messageId: String,
    val senderName: String,
    val contentPreview: String? = null,
    val type: String? = null,
    val mediaUrl: String? = null,
)
