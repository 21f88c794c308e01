/*
 * Restores a signed-in session at startup from a stored access token and a cached user, then runs
 * RestoreSessionCoroutine under a five-second limit. Cached data is written to the view model
 * state first, so a logged-in state exists before the remote restore finishes. Every exit path,
 * including the early return when no token is stored, passes through the finally block that sets
 * isAuthCheckComplete.
 */
package app.chat

import app.auth2.AuthRepositoryImpl
import app.auth2.UserRepository
import app.log.DebugLog
import app.log.LogCategory
import app.property.ScreenHelpers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun RestoreSessionCoroutine2(viewModel: AuthViewModel) {
    try {
        val hasSession = (viewModel.authRepository as AuthRepositoryImpl).hasAccessToken()
        if (ScreenHelpers.enabled) { DebugLog.log(LogCategory.LIFECYCLE, "auth.restore start hasSession=$hasSession") }
        // Without a stored access token nothing is applied, and the state changes only by the
        // completion flag set in finally.
        if (!hasSession) {
            if (ScreenHelpers.enabled) { DebugLog.log(LogCategory.LIFECYCLE, "auth.restore unauthenticated reason=no_stored_session") }
            return
        }
        val cached = (viewModel.authRepository as AuthRepositoryImpl).getStoredUser()
        if (cached != null) {
            if (ScreenHelpers.enabled) { DebugLog.log(LogCategory.LIFECYCLE, "auth.restore cached_user userId=${cached.id}") }
            AuthViewModel.applyUser(viewModel, cached, isPending = false)
            val sessionManager = viewModel.sessionManager
            if (sessionManager != null) {
                // Consent fields come from the session manager's cached user, not the stored user
                // just applied; if either is null, consentStatusKnown is left unchanged.
                val stored = (sessionManager as UserRepository).getCachedUser()
                if (stored != null) {
                    viewModel.updateState(
                        viewModel.currentState().copy(
                            specialCategoryConsentAt = stored.specialCategoryConsentAt,
                            consentStatusKnown = true,
                        )
                    )
                }
            }
        } else {
            // Tokens exist but no user is cached, so the state is marked logged in without
            // applying any user details.
            if (ScreenHelpers.enabled) { DebugLog.log(LogCategory.LIFECYCLE, "auth.restore optimistic reason=tokens_without_cached_user") }
            viewModel.updateState(
                viewModel.currentState().copy(
                    isLoggedIn = true,
                    isLoading = false,
                    isPending = false,
                )
            )
        }
        // On timeout the cached session is kept as it is.
        try {
            // Only a timeout is caught; other exceptions propagate once the finally block has run.
            withTimeout(5_000L) { RestoreSessionCoroutine(viewModel) }
        } catch (e: TimeoutCancellationException) {
            if (ScreenHelpers.enabled) { DebugLog.log(LogCategory.LIFECYCLE, "auth.restore kept_cached reason=timeout") }
        }
    } finally {
        // The auth check counts as complete whichever way the restore ended.
        viewModel.updateState(
            viewModel.currentState().copy(
                isAuthCheckComplete = true,
            )
        )
    }
}
