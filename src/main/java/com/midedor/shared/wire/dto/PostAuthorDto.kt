package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/** Автор поста. */
@Serializable
data class PostAuthorDto(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val role: String? = null,
)
