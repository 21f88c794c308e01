/*
 * Holds the session list, its loading flag and which session is being deleted.
 */
package com.midedor.app.feature.profile.state

import com.midedor.shared.domain.model.Session

data class SessionsState(
    val sessions: List<Session> = emptyList(),
    val isLoading: Boolean = false,
    val deletingId: String? = null,
)
