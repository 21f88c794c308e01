package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.Session
import com.midedor.shared.domain.model.User

/**
 * State of the profile screen as ProfileViewModel writes it. The defaults describe the state
 * before the first load: no profile, nothing running, no error.
 */
data class ProfileUiState(
    val profile: User? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val isUpdating: Boolean = false,
    val updateSuccess: Boolean = false,
    val sessions: List<Session> = emptyList(),
    val isLoadingSessions: Boolean = false,
    val isDeletingAccount: Boolean = false,
    val deletingSessionId: String? = null,
    val accountDeleted: Boolean = false,
    val sessionsLoadFailed: Boolean = false,
    val isAvatarUploading: Boolean = false,
)
