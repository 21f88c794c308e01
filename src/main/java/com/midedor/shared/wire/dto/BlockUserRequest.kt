/*
 * Serializable payload with just an optional reason, null when omitted.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlockUserRequest(
    val reason: String? = null
)
