/*
 * Loads the profile in two steps. A locally cached user is shown at once with isLoading set, then
 * the result of the use case replaces it. Timing and cache-hit diagnostics are logged only when
 * ScreenHelpers.enabled is true. On failure a user already on screen keeps its earlier error, and
 * otherwise the exception message is mapped to friendlier text.
 */
package app.chat

import app.auth2.AuthRepositoryImpl
import app.auth2.UserRepository
import app.log.DebugLog
import app.log.LogCategory
import app.property.ScreenHelpers

internal suspend fun loadProfile(viewModel: ProfileViewModel) {
    // Start time for the elapsed milliseconds reported in the success and failure logs.
    val tRender = System.currentTimeMillis()
    if (ScreenHelpers.enabled) {
        DebugLog.log(LogCategory.LIFECYCLE, "ProfileVM loadProfile: start")
    }
    // Prefers the profile repository's cached user and falls back to the stored auth user; both
    // may be null.
    val cached = (viewModel.profileRepository as UserRepository).getCachedUser()
        ?: (viewModel.authRepository as AuthRepositoryImpl).getStoredUser()

    if (ScreenHelpers.enabled) {
        val cachedId = cached?.id?.takeIf { cached != null }
        // Logs only the first eight characters of the id, or a dash when there is no cache.
        DebugLog.log(LogCategory.LIFECYCLE, "ProfileVM loadProfile: cacheHit=${cached != null} id=${cachedId?.take(8) ?: "-"}")
    }
    // If there is no cache, keeps whatever user the state already holds so the screen does not
    // blank out.
    viewModel.setState(viewModel.getState().copy(user = cached ?: viewModel.getState().user, isLoading = true, error = null))

    viewModel.getProfileUseCase.execute().fold(
        onSuccess = { user ->
            if (ScreenHelpers.enabled) {
                DebugLog.log(LogCategory.LIFECYCLE, "ProfileVM loadProfile: success id=${user.id.take(8)} role=${user.role} ms=${System.currentTimeMillis() - tRender}")
            }
            viewModel._state.value = viewModel.getState().copy(
                user = user,
                isLoading = false
            )
        },
        onFailure = { e ->
            if (ScreenHelpers.enabled) {
                // hadCache reflects whether any user is in state, whether from the cache or from
                // an earlier load.
                DebugLog.log(LogCategory.NETWORK, "ProfileVM loadProfile: failure type=${e::class.simpleName} ms=${System.currentTimeMillis() - tRender} hadCache=${viewModel.getState().user != null}")
            }
            viewModel._state.value = viewModel.getState().copy(
                isLoading = false,
                error = if (viewModel.getState().user != null) viewModel.getState().error else run {
                    // Reached only when the state holds no user, so the failure replaces the whole
                    // screen with a message.
                    val msg = e.message ?: ""
                    // The first matching branch wins, so "HTTP 429 Exception" gets the rate-limit
                    // text because 429 is checked before "Exception".
                    val friendly = when {
                        msg.contains("Too Many Requests", ignoreCase = true) || msg.contains("Throttler", ignoreCase = true) || msg.contains("429") ->
                            "Слишком много запросов. Попробуйте через минуту."
                        // An unauthorized response gets the generic load-failure text, not the raw
                        // message.
                        msg.contains("Unauthorized", ignoreCase = true) || msg.contains("401") ->
                            "Не удалось загрузить профиль"
                        msg.contains("Exception", ignoreCase = true) -> "Не удалось загрузить профиль. Проверьте подключение."
                        // A raw JSON body, detected by a leading brace after trimming, is hidden
                        // behind the generic text.
                        msg.contains("JSON", ignoreCase = true) || msg.trim().startsWith("{") -> "Не удалось загрузить профиль"
                        // Blank messages, including a null message turned into an empty string,
                        // also get the generic text.
                        msg.isBlank() -> "Не удалось загрузить профиль"
                        else -> msg
                    }
                    friendly
                }
            )
        }
    )
}
