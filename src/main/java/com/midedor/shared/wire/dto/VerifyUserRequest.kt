/*
 * Serializable payload with one required status string; decoding input that lacks it fails.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class VerifyUserRequest(
    val status: String,
)
