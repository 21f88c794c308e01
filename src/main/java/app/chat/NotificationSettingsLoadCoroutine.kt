/*
 * Loads the profile into notification settings state: it marks loading and clears the old error
 * first, then stores the profile as settings or sets an error message.
 */
package app.chat

import app.auth2.UserRepository

private suspend fun NotificationSettingsLoadCoroutine(viewModel: NotificationSettingsViewModel) {
    viewModel.uiState = viewModel.uiState.copy(isLoading = true, error = null)
    val result = (viewModel.profileRepository as UserRepository).fetchProfile()
    result.onSuccess { profile ->
        viewModel.uiState = viewModel.uiState.copy(isLoading = false, settings = profile)
    }
    // Uses a fixed message when the error has none.
    result.onFailure { error ->
        viewModel.uiState = viewModel.uiState.copy(
                        isLoading = false,
                        error = error.message ?: "Ошибка загрузки"
                    )
    }
}
