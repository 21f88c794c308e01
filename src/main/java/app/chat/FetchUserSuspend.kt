/*
 * Loads the profile through the use case, with isLoading set around the call, and stores either
 * the user or the failure message.
 */
package app.chat

private suspend fun fetchUser(viewModel: ProfileViewModel) {
    viewModel._state.value = viewModel.getState().copy(isLoading = true, error = null)

    // On failure the previous user stays in state and only error changes; it becomes null when the
    // exception has no message.
    viewModel.getProfileUseCase.execute().fold(
        onSuccess = { user ->
            viewModel._state.value = viewModel.getState().copy(
                user = user,
                isLoading = false
            )
        },
        onFailure = { e ->
            viewModel._state.value = viewModel.getState().copy(
                isLoading = false,
                error = e.message
            )
        }
    )
}
