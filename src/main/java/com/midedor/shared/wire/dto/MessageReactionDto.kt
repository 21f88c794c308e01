package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/** Agregado de reações de uma mensagem. */
@Serializable
data class MessageReactionDto(
    val emoji: String,
    val count: Int,
    val isReacted: Boolean = false,
    val users: List<String> = emptyList(),
)
