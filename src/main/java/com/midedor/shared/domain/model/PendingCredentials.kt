package com.midedor.shared.domain.model

/**
 * Есть ли отложенный пароль.
 */
data class PendingCredentials(
    val hasPendingPassword: Boolean,
)
