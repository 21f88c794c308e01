/*
 * Stores the given pending credentials in the view model's UI state, keeping every other field
 * unchanged.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.PendingCredentials

private class AuthViewModelStartCredentialsPolling11(private val model: AuthViewModel) {
    suspend operator fun invoke(credentials: PendingCredentials) { model.uiState = model.uiState.copy(pendingCredentials = credentials)
    }
}
