/*
 * Holds one user's detail state, with separate loading flags for the user and for actions, plus
 * error and success text.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.wire.dto.AdminUserDto

data class AdminUserDetailUiState(
    val user: AdminUserDto? = null,
    val isLoading: Boolean = false,
    val isActionLoading: Boolean = false,
    val error: String? = null,
    val actionSuccess: String? = null,
)
