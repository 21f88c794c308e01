/*
 * Serializable list of AdminUserDto plus a total; missing fields decode as empty and zero.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class AdminUsersResponseDto(
    val data: List<AdminUserDto> = emptyList(),
    val total: Int = 0,
)
