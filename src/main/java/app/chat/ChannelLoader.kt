/*
 * Fetches one admin user by channelId into the detail state. isLoading is raised and error cleared
 * first, then either the user or the exception message replaces them.
 */
package app.chat

class ChannelLoader(private val viewModel: AdminUsersViewModel, private val channelId: String) {
    suspend operator fun invoke() {
        viewModel._detailState.value =
            viewModel._detailState.value.copy(isLoading = true, error = null)
        try {
            val user: AdminUser = viewModel.adminApi.getAdminUser(channelId)
            viewModel._detailState.value =
                viewModel._detailState.value.copy(isLoading = false, user = user)
        } catch (e: Exception) {
            // On failure any previously shown user is kept; only isLoading and error change.
            viewModel._detailState.value =
                viewModel._detailState.value.copy(isLoading = false, error = e.message)
        }
    }
}
