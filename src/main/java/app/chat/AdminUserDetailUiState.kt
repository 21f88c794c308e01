/*
 * Holds an optional admin user, two loading flags, an optional error and an optional actionSuccess
 * message.
 */
package app.chat

import app.wire.dto.AdminUserDto

data class AdminUserDetailUiState(
    val user: AdminUserDto?,
    val isLoading: Boolean,
    val isActionLoading: Boolean,
    val error: String?,
    val actionSuccess: String?
)
