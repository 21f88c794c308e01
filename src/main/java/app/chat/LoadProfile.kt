/*
 * Fetches the user with isLoading raised, applies it on success, and clears isLoading after either
 * result.
 */
package app.chat

internal suspend fun AuthViewModel.loadProfile() {
    uiState.value = uiState.value.copy(isLoading = true)

    val result = checkVerificationUseCase.fetchUser()
    result.onSuccess { user ->
        applyUser(user, fetchMissingVerification = true)
    }
    uiState.value = uiState.value.copy(isLoading = false)
}
