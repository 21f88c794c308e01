/*
 * Copies the stored user's id and role into the view model, then routes every socket event to a
 * ChatListEventHandler.
 */
package app.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ChatListInitJob(
    private val viewModel: ChatListViewModel
) {
    suspend fun run() {
        val user = viewModel.authRepository.getStoredUser()
        if (user != null) {
            viewModel.currentUserId = user.id
        }
        if (user != null) {
            viewModel.state = viewModel.state.copy(currentUserRole = user.role)
        }
        val handler = ChatListEventHandler(viewModel)
        // launchIn returns at once and the collector lives in viewModelScope, so each call to run
        // adds one more collector.
        viewModel.webSocketManager.events
            .onEach { event -> handler.handle(event) }
            .launchIn(viewModel.viewModelScope)
    }
}
