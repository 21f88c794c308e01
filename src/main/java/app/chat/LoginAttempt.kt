/*
 * Runs one login attempt. It first sets loading and clears any old error. It then calls
 * authRepository.login. On success it records in shared preferences that a login has happened and
 * which identifier was used, raises the pending flags and copies the returned user's permissions
 * and consent data into uiState. On failure it clears loading and shows the exception message.
 */
package app.chat

import kotlinx.coroutines.CoroutineScope

class LoginAttempt(
    private val loginViewModel: AuthViewModel,
    private val login: String,
    private val identifier: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        loginViewModel.uiState = loginViewModel.uiState.copy(isLoading = true, error = null)
        val result = loginViewModel.authRepository.login(login, identifier)
        result.onSuccess { response ->
            loginViewModel.authPrefs.prefs.edit().putBoolean("has_ever_logged_in", true).apply()
            loginViewModel.authPrefs.prefs.edit().putString("last_login_identifier", identifier).apply()
            loginViewModel._isPending_out.value = true
            loginViewModel.lastIdentifier.value = identifier
            // Success sets isPending to true but leaves isLoggedIn false, and marks the consent
            // status as known because the response carries the consent timestamp.
            loginViewModel.uiState = loginViewModel.uiState.copy(
                isLoading = false,
                user = response.user,
                isLoggedIn = false,
                isPending = true,
                isGuestSession = false,
                canDmAdmin = response.user.canDmAdmin,
                canDmAnna = response.user.canDmAnna,
                screenshotsAllowed = response.user.screenshotsAllowed,
                specialCategoryConsentAt = response.user.specialCategoryConsentAt,
                consentStatusKnown = true
            )
        }
        result.onFailure { e ->
            loginViewModel.uiState = loginViewModel.uiState.copy(isLoading = false, error = e.message)
        }
    }
}
