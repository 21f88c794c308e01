package app.chat

import com.midedor.shared.data.api.dto.toDomain

class ChannelsLoader(private val viewModel: AdminUsersViewModel) {
    suspend operator fun invoke() {
        viewModel._banState.value = viewModel._banState.value.copy(isLoading = true, error = null)
        try {
            val response = viewModel.adminApi.getFeed()
            viewModel._banState.value = viewModel._banState.value.copy(
                posts = response.data.map { it.toDomain() },
                isLoading = false,
            )
        } catch (e: Exception) {
            // Posts already in state stay in place on failure; only the loading flag drops and the
            // exception message is stored.
            viewModel._banState.value = viewModel._banState.value.copy(isLoading = false, error = e.message)
        }
    }
}
