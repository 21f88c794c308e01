package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/**
 * Only [id] is required; every other field is optional and defaults to null.
 */
@Serializable
data class BlockedUserDto(
    val id: String,
    val name: String? = null,
    val avatarUrl: String? = null,
    val reason: String? = null,
    val createdAt: String? = null
)
