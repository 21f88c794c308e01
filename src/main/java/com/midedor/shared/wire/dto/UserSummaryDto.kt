/*
 * Serializable user summary: id is required, while name and avatarUrl default to null.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserSummaryDto(
    val id: String,
    val name: String? = null,
    val avatarUrl: String? = null,
)
