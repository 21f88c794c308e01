package com.midedor.shared.domain.repository

/**
 * A user currently typing in a channel.
 */
data class TypingUser(
    val id: String,
    val name: String,
)
