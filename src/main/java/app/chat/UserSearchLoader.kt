/*
 * Searches admin users by query into the search state, storing the returned users with the total
 * count, or the exception message on failure.
 */
package app.chat

class UserSearchLoader(private val viewModel: AdminUsersViewModel, private val query: String) {
    suspend operator fun invoke() {
        viewModel._searchState.value = viewModel._searchState.value.copy(isLoading = true, error = null)
        try {
            // A blank query such as "  " is sent as null rather than as text.
            val response = viewModel.adminApi.getAdminUsers(if (query.isBlank()) null else query)
            viewModel._searchState.value = viewModel._searchState.value.copy(
                users = response.data,
                total = response.total,
                isLoading = false,
            )
        } catch (e: Exception) {
            viewModel._searchState.value = viewModel._searchState.value.copy(isLoading = false, error = e.message)
        }
    }
}
