package com.midedor.shared.domain.model

/**
 * isReacted tells whether the current user holds this emoji; users are user ids.
 */
data class MessageReaction(
    val emoji: String,
    val count: Int,
    val isReacted: Boolean = false,
    val users: List<String> = emptyList(),
)
