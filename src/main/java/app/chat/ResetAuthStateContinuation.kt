/*
 * Calls fetchCredentials for the given user, then clears pendingCredentials in the view-model
 * state.
 */
package app.chat

private suspend fun AuthViewModel.resetAuthState(userId: String) {
    checkPendingCredentialsUseCase.fetchCredentials(userId)
    _state.value = _state.value.copy(pendingCredentials = null)
}
