/*
 * Serializable pairing of a UserDto with RefreshResponse tokens; decoding fails if either is
 * absent.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponseDto(
    val user: UserDto,
    val tokens: RefreshResponse,
)
