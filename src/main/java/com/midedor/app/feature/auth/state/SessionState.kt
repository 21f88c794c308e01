/*
 * Holds one immutable snapshot of the session's flags, role, permissions, user, pending
 * credentials and consent time; every default is false or null, which reads as signed out with the
 * auth check unfinished.
 */
package com.midedor.app.feature.auth.state

import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.model.User

import kotlinx.datetime.Instant

/**
 * As a data class, changes are made with copy, giving a new value compared field by field.
 */
data class SessionState(
    val hasEverLoggedIn: Boolean = false,
    val isAuthenticated: Boolean = false,
    val isPending: Boolean = false,
    val isGuest: Boolean = false,
    val role: String? = null,
    val canDmAdmin: Boolean = false,
    val canDmAnna: Boolean = false,
    val screenshotsAllowed: Boolean = false,
    val user: User? = null,
    val pendingCredentials: PendingCredentials? = null,
    val isAuthCheckComplete: Boolean = false,
    val specialCategoryConsentAt: Instant? = null,
)
