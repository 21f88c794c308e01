/*
 * Serializable pair of access and refresh token strings; decoding requires both.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class TokensDto(val accessToken: String, val refreshToken: String)
