package app.chat

import com.midedor.shared.domain.model.User
import app.log.DebugLog
import app.log.LogCategory
import app.property.ScreenHelpers

/**
 * Restores the session by fetching the current user.
 *
 * On failure the cached session is kept while authorization is still stored;
 * otherwise the auth state is reset.
 *
 * @return the result of fetching the user.
 */
internal suspend fun restoreSession(authViewModel: AuthViewModel): Result<User> {
    val userResult = authViewModel.checkVerificationUseCase.fetchUser()
    userResult.onSuccess { user ->
        if (ScreenHelpers.enabled) {
            DebugLog.log(LogCategory.LIFECYCLE, "auth.restore server_ok userId=${user.id}")
        }
        authViewModel.applyUser(user, markVerified = true)
    }

    // On success this returns early with the user already applied; only failures go on.
    val error = userResult.exceptionOrNull() ?: return userResult
    val hasAuthorization = authViewModel.authRepository.hasAccessToken()
    // Without a stored access token the session cannot be kept, so the auth state is replaced with
    // a fresh loading state; with a token the cached user stays.
    if (!hasAuthorization) {
        if (ScreenHelpers.enabled) {
            DebugLog.log(
                LogCategory.LIFECYCLE,
                "auth.restore unauthenticated reason=session_wiped_after_refresh_failure"
            )
        }
        authViewModel.setState(AuthUiState(isLoading = true))
    } else if (ScreenHelpers.enabled) {
        DebugLog.log(
            LogCategory.LIFECYCLE,
            "auth.restore kept_cached reason=transient error=${error.message}"
        )
    }
    return userResult
}
