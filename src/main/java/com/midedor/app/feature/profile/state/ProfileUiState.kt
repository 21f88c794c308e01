/*
 * Holds the whole profile screen state as one immutable value, with account actions and sessions
 * kept in nested states. The getters only read from those nested states, so changing them means
 * copying `actions` or `sessionsState`.
 */
package com.midedor.app.feature.profile.state

import com.midedor.shared.domain.model.Session
import com.midedor.shared.domain.model.User

data class ProfileUiState(
    val profile: User? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val header: HeaderState = HeaderState(),
    val preferences: PreferencesState = PreferencesState(),
    val admin: AdminState = AdminState(),
    val actions: AccountActionsState = AccountActionsState(),
    val sessionsState: SessionsState = SessionsState(),
) {
    /**
     * Each getter reads the nested state on every access and stores nothing itself.
     */
    val isUpdating: Boolean get() = actions.isUpdating
    val updateSuccess: Boolean get() = actions.updateSuccess
    val isDeletingAccount: Boolean get() = actions.isDeleting
    val accountDeleted: Boolean get() = actions.accountDeleted
    val sessions: List<Session> get() = sessionsState.sessions
    val isLoadingSessions: Boolean get() = sessionsState.isLoading
    /**
     * Null when no session is being deleted.
     */
    val isDeletingSessionId: String? get() = sessionsState.deletingId
}
