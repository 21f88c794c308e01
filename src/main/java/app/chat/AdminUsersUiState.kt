/*
 * Holds admin users with a separate total count, loading and error fields, and the search query.
 */
package app.chat

import app.wire.dto.AdminUserDto

data class AdminUsersUiState(
    val users: List<AdminUserDto>,
    val total: Int,
    val isLoading: Boolean,
    val error: String?,
    val searchQuery: String
)
