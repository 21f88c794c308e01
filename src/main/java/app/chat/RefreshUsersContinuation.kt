/*
 * Delegates directly to refreshChats on the chat list view model.
 */
package app.chat

internal suspend fun refreshUsersContinuation(viewModel: ChatListViewModel) {
    viewModel.refreshChats()
}
