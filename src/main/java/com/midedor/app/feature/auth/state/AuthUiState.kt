/*
 * Holds the auth screen state as five nested sub-states and exposes flat read-only getters over
 * them, so callers read a single object. Each getter is recomputed from the sub-states on every
 * access, so replacing a sub-state through copy() updates them all at once.
 * needsSpecialCategoryConsent is true only for an authenticated session whose consent timestamp is
 * null.
 */
package com.midedor.app.feature.auth.state

import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.model.User

data class AuthUiState(
    val login: LoginState = LoginState(),
    val register: RegisterState = RegisterState(),
    val pending: PendingState = PendingState(),
    val pin: PinState = PinState(),
    val session: SessionState = SessionState(),
) {
    // --- Delegated properties from nested states ---

    // From LoginState, RegisterState + PendingState
    val isLoading: Boolean get() = login.isLoggingIn || register.isRegistering || pending.isRefreshing
    /**
     * The login error takes precedence, and the register error shows only when login.error is
     * null; PendingState carries no error.
     */
    val error: String? get() = login.error ?: register.error

    // From SessionState
    val user: User? get() = session.user
    val isLoggedIn: Boolean get() = session.isAuthenticated
    val isPending: Boolean get() = session.isPending
    val isGuest: Boolean get() = session.isGuest
    val canDmAdmin: Boolean get() = session.canDmAdmin
    val canDmAnna: Boolean get() = session.canDmAnna
    val screenshotsAllowed: Boolean get() = session.screenshotsAllowed
    val pendingCredentials: PendingCredentials? get() = session.pendingCredentials
    val isAuthCheckComplete: Boolean get() = session.isAuthCheckComplete

    // Not tracked in the sub-states, always false
    val isDeletingAccount: Boolean get() = false

    // Derived from SessionState
    val needsSpecialCategoryConsent: Boolean
        get() = session.isAuthenticated && session.specialCategoryConsentAt == null
}
