/*
 * Serializable admin user list with a total; missing fields decode as an empty list and zero.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class AdminUsersResponseDto(
    val data: List<AdminUserDto> = emptyList(),
    val total: Int = 0,
)
