/*
 * Serializable payload with one required refreshToken; decoding input that lacks that field fails.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(
    val refreshToken: String,
)
