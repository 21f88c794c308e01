/*
 * Loads the blocked users into ModerationViewModel.uiState, filling both the id set and the full
 * list from one response.
 */
package app.chat

import app.wire.dto.BlockedUserDto

class LoadUsersJob(
    private val viewModel: ModerationViewModel,
) {
    suspend operator fun invoke() {
        viewModel.uiState = viewModel.uiState.copy(isLoading = true)

        runCatching { viewModel.profileApi.getBlockedUsers() }
            .onSuccess { blocked ->
                viewModel.uiState = viewModel.uiState.copy(
                    isLoading = false,
                    isActionPending = false,
                    blockedUsers = blocked.map(BlockedUserDto::id).toSet(),
                    users = blocked,
                )
            }
            .onFailure {
                // On failure the previous users and blockedUsers stay, no error text is set, and
                // isActionPending becomes true.
                viewModel.uiState = viewModel.uiState.copy(
                    isLoading = false,
                    isActionPending = true,
                )
            }
    }
}
