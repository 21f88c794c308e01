package com.midedor.app.viewmodel

import com.midedor.app.monitoring.DebugLog
import com.midedor.app.monitoring.DebugLogSettings
import com.midedor.app.monitoring.MediaUploadBreadcrumbs
import com.midedor.shared.domain.model.AuthFailureReason
import kotlinx.coroutines.flow.FlowCollector

internal class AuthFailureCollector(
    private val viewModel: AuthViewModel,
) : FlowCollector<AuthFailureReason> {
    override suspend fun emit(value: AuthFailureReason) {
        // Reasons without shouldLogout are ignored, and a forced logout while already signed out
        // does nothing.
        if (value.shouldLogout) {
            // Only force-logout when the user is currently signed in.
            if (viewModel.uiState.isLoggedIn) {
                MediaUploadBreadcrumbs.warn("auth.forced_logout", mapOf("reason" to value.toString()))
                // The breadcrumb is always recorded; the debug log entry only when debug logging
                // is enabled.
                if (DebugLogSettings.isEnabledFast()) {
                    DebugLog.record(DebugLog.Category.LIFECYCLE, "logout forced reason=$value")
                }
                // Clears the socket, stored preferences and login history before resetting to a
                // default AuthUiState (the auth check stays finished, so the welcome screen shows).
                viewModel.webSocketManager.disconnect()
                viewModel.authPreferences.clear()
                viewModel._hasEverLoggedIn.value = false
                viewModel._lastLoginIdentifier.value = ""
                viewModel.uiState = AuthUiState(isAuthCheckComplete = true)
            }
        }
    }
}
