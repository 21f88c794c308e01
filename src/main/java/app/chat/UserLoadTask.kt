/*
 * Runs a profile update and mirrors its progress in the view model's state flow: first loading,
 * then either the user with the success flag or the error message.
 */
package app.chat

class UserLoadTask(
    private val repository: ProfileViewModel,
    private val userId: String,
    private val startWithSuccess: String,
    private val startWithFailure: String
) {
    suspend fun run() {
        // Every write copies a fresh getState(), so fields set meanwhile survive. Clearing error
        // and the success flag drops the previous result.
        repository.stateFlow.value = repository.getState().copy(isLoading = true, error = null, isUpdateSuccess = false)
        repository.updateProfileUseCase.execute(userId, startWithSuccess, startWithFailure)
            .onSuccess { user -> repository.stateFlow.value = repository.getState().copy(user = user, isLoading = false, isUpdateSuccess = true) }
            .onFailure { e -> repository.stateFlow.value = repository.getState().copy(error = e.message, isLoading = false) }
    }
}
