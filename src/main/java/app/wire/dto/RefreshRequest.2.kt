package app.wire.dto

import kotlinx.serialization.Serializable

/**
 * refreshToken has no default, so it is always encoded and required.
 */
@Serializable
data class RefreshRequest(
    val refreshToken: String,
)
