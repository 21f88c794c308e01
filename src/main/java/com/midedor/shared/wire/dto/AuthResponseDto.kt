/*
 * Serializable pairing of user and tokens; neither has a default, so both must be present when
 * decoding.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponseDto(
    val user: UserDto,
    val tokens: TokensDto,
)
