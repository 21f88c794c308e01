/*
 * Blocks a user through profileApi and, on success, fetches the blocked list again to rebuild
 * uiState, clearing the selection and then calling onSelfBlocked. On failure it records an error
 * message and removes targetUserId from blockedUsers.
 */
package app.chat

import app.wire.dto.BlockedUserDto

class BlockUserJob(
    private val viewModel: ModerationViewModel,
    private val targetUserId: String,
    private val subject: String,
    private val onSelfBlocked: () -> Unit,
) {
    suspend operator fun invoke() {
        runCatching {
            viewModel.profileApi.blockUser(targetUserId, subject)
        }.onSuccess {
            // A failed refetch is swallowed by getOrNull, so the block still counts as done and
            // only the selection is cleared.
            runCatching { viewModel.profileApi.getBlockedUsers() }.getOrNull()?.let { refreshed ->
                viewModel.uiState = viewModel.uiState.copy(
                    blockedUsers = refreshed.map(BlockedUserDto::id).toSet(),
                    users = refreshed,
                    selectedUserId = null,
                )
            } ?: run {
                viewModel.uiState = viewModel.uiState.copy(
                    selectedUserId = null,
                )
            }
            // Runs after uiState is updated, even when the refetch failed.
            onSelfBlocked()
        }.onFailure { throwable ->
            viewModel.uiState = viewModel.uiState.copy(
                selectedUserId = null,
                error = throwable.message ?: "Не удалось заблокировать пользователя",
                blockedUsers = viewModel.uiState.blockedUsers - targetUserId,
            )
        }
    }
}
