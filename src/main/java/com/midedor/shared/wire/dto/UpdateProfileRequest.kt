/*
 * Serializable request where name, statusText and avatarUrl each default to null when omitted.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val name: String? = null,
    val statusText: String? = null,
    val avatarUrl: String? = null,
)
