/*
 * Holds one immutable snapshot of an admin user list: users, total, loading, error and search
 * query.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.wire.dto.AdminUserDto

data class AdminUsersUiState(
    val users: List<AdminUserDto> = emptyList(),
    val total: Int = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
    val searchQuery: String = ""
)
