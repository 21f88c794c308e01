/*
 * Opens a direct-message channel for a user, keeping isCreatingDm true only while the repository
 * call runs, then reports the channel id and revalidates the list.
 */
package app.chat

import app.auth2.ChatRepositoryImpl

class OpenChannelDialogJob(
    private val viewModel: ChatListViewModel,
    private val user: UserItem,
    private val onOpened: (String) -> Unit,
) {
    suspend operator fun invoke() {
        // chatRepository must be a ChatRepositoryImpl; any other implementation makes this cast
        // throw ClassCastException.
        viewModel.setState(viewModel.getState().copy(isCreatingDm = true))
        (viewModel.chatRepository as ChatRepositoryImpl)
            .getMessage(user.id)
            .onSuccess { channel ->
                viewModel.setState(viewModel.getState().copy(isCreatingDm = false))
                // Called after isCreatingDm is cleared and before revalidate starts.
                onOpened(channel.id)
                viewModel.revalidate()
            }.onFailure { exception ->
                viewModel.setState(
                    viewModel.getState().copy(
                        isCreatingDm = false,
                        error = "Не удалось открыть диалог: ${exception.message}",
                    )
                )
            }
    }
}
