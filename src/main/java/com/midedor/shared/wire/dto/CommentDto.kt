/*
 * Holds one comment as read or written by kotlinx.serialization, with optional author details and
 * getters that turn them into display values.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class CommentDto(
    val id: String,
    val postId: String? = null,
    val userId: String? = null,
    val user: PostAuthorDto? = null,
    val text: String,
    val createdAt: String,
    val isMine: Boolean = false
) {
    /**
     * Getters without backing fields are not serialized; when user is null, this falls back to
     * "Unknown".
     */
    val userName: String get() = user?.name ?: "Unknown"
    val userAvatarUrl: String? get() = user?.avatarUrl
}
