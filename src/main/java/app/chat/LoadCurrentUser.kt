/*
 * Fetches the user and applies it on success; a failure changes nothing.
 */
package app.chat

internal suspend fun AuthViewModel.loadCurrentUser() {
    val result = checkVerificationUseCase.fetchUser()
    result.onSuccess { user ->
        applyUser(user, fetchMissingVerification = true)
    }
}
