/*
 * Pairs a UserDto with a message that defaults to null when absent.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponseDto(
    val user: UserDto,
    val message: String? = null,
)
