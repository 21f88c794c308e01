package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/** Quem leu uma mensagem. */
@Serializable
data class MessageReaderDto(
    val userId: String,
    val user: UserSummaryDto? = null,
)
