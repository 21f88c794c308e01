package com.midedor.shared.domain.model

import kotlinx.datetime.Instant

/**
 * A post comment; a missing author shows as "Unknown".
 */
data class Comment(
    val id: String,
    val text: String,
    val userName: String,
    val userAvatarUrl: String? = null,
    val userRole: UserRole = UserRole.USER,
    val postId: String? = null,
    val createdAt: Instant,
    val isMine: Boolean = false,
)
