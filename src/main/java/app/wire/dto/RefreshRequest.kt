/*
 * Serializable holder for a single required refresh token string.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refreshToken: String,
)
