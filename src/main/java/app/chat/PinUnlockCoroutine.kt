/*
 * Calls unblockUser and catches any exception. Success clears the success message; failure reloads
 * through loadProfile and shows the error or a fixed fallback.
 */
package app.chat

private suspend fun PinUnlockCoroutine(viewModel: ProfileViewModel2, pin: String) {
        val result = runCatching {
            viewModel.profileApi.unblockUser(pin)
        }
        result.onSuccess {
            viewModel.uiState = viewModel.uiState.copy(successMessage = null)
        }
        result.onFailure { e ->
            viewModel.loadProfile()
            viewModel.uiState = viewModel.uiState.copy(successMessage = null, error = e.message ?: "Не удалось разблокировать пользователя")
        }
    }
