/*
 * Logs a user in and records the outcome in the auth view model's state, first marking it loading
 * and clearing any earlier error. On success it persists that a login happened and which
 * identifier was used, and mirrors both in memory. It then fills the state from the returned user
 * and tags the event log with the user id. On failure it only stops loading and stores the error
 * message.
 */
package app.chat

import app.config.DebugConfig
import app.log.DebugLog
import app.log.EventLog
import app.log.LogCategory
import com.midedor.shared.domain.model.VerificationStatus

suspend fun loginCoroutine(authViewModel: AuthViewModel, login: String, password: String) {
    authViewModel.setState(
        authViewModel.getState().copy(
            isLoading = true,
            error = null
        )
    )
    val result = authViewModel.loginUseCase.login(login, password)
    result.getOrNull()?.let { authResponse ->
        val isUserPending = authResponse.user.verificationStatus == VerificationStatus.PENDING

        authViewModel.authPreferences.prefs.edit().putBoolean("has_ever_logged_in", true).apply()
        authViewModel.authPreferences.prefs.edit().putString("last_login_identifier", login).apply()
        authViewModel.hasEverLoggedIn.value = true
        authViewModel.lastLoginIdentifier.value = login

        authViewModel.setState(
            authViewModel.getState().copy(
                isLoading = false,
                user = authResponse.user,
                isLoggedIn = !isUserPending,
                isPending = isUserPending,
                isRejected = false,
                canDmAdmin = authResponse.user.canDmAdmin,
                canDmAnna = authResponse.user.canDmAnna,
                screenshotsAllowed = authResponse.user.screenshotsAllowed,
                specialCategoryConsentAt = authResponse.user.specialCategoryConsentAt,
                consentStatusKnown = true
            )
        )
        EventLog.sessionId = authResponse.user.id
        EventLog.logInfo("session.login", emptyMap())
        if (DebugConfig.enabled) {
            DebugLog.log(LogCategory.LIFECYCLE, "login success userId=${authResponse.user.id} role=${authResponse.user.role}")
        }
    }
    result.exceptionOrNull()?.let { error ->
        authViewModel.setState(authViewModel.getState().copy(isLoading = false, error = error.message))
    }
}
