/*
 * Serializable registration result: a UserDto plus an optional message, null when absent.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponseDto(
    val user: UserDto,
    val message: String? = null
)
