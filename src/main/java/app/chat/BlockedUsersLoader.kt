/*
 * Loads admin dashboard statistics into the view model's users state. It raises isLoading and
 * clears error first, then stores either the fetched stats or the exception message.
 */
package app.chat

class BlockedUsersLoader(private val viewModel: AdminUsersViewModel) {
    suspend operator fun invoke() {
        viewModel._usersState.value = viewModel._usersState.value.copy(isLoading = true, error = null)
        try {
            val stats = viewModel.adminApi.getDashboard()
            viewModel._usersState.value = viewModel._usersState.value.copy(stats = stats, isLoading = false)
        } catch (e: Exception) {
            viewModel._usersState.value = viewModel._usersState.value.copy(isLoading = false, error = e.message)
        }
    }
}
