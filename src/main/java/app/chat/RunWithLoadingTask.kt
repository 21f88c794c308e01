/*
 * Runs an action with isActionLoading raised in detail state. On completion the given message
 * becomes actionSuccess; on failure the exception message becomes error.
 */
package app.chat

import kotlin.coroutines.cancellation.CancellationException

class RunWithLoadingTask(
    private val viewModel: AdminUsersViewModel,
    private val action: suspend () -> Unit,
    private val message: String
) {
    suspend operator fun invoke() {
        viewModel._detailState.value = viewModel._detailState.value.copy(isActionLoading = true, error = null, actionSuccess = null)
        try {
            action()
            // State is re-read after action() so that any changes the action wrote to detail state
            // are kept.
            val currentDetailState = viewModel._detailState.value
            viewModel._detailState.value = currentDetailState.copy(isActionLoading = false, actionSuccess = message)
        } catch (e: Exception) {
            // Cancellation only lowers the flag and is rethrown, so the coroutine still cancels
            // rather than showing an error.
            if (e is CancellationException) {
                viewModel._detailState.value = viewModel._detailState.value.copy(isActionLoading = false)
                throw e
            }
            val currentDetailState = viewModel._detailState.value
            viewModel._detailState.value = currentDetailState.copy(isActionLoading = false, error = e.message)
        }
    }
}
