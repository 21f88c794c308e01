/*
 * Holds one refresh token string that kotlinx.serialization encodes and decodes.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(val refreshToken: String)
