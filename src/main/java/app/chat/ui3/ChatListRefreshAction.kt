/*
 * Maps a chat-list gesture to a view-model call. Kind 0 launches loadChats and any other kind
 * launches a guarded refreshChats, both in viewModelScope, so invoke returns at once.
 */
package app.chat.ui3

import androidx.lifecycle.viewModelScope
import app.chat.ChatListViewModel
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

class ChatListRefreshAction(
    val chatListViewModel: ChatListViewModel,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                chatListViewModel.viewModelScope.launch { chatListViewModel.loadChats() }
            }

            else -> {
                if (!chatListViewModel.state.isRefreshing && !chatListViewModel.state.isLoading) {
                    val now = Clock.System.now().toEpochMilliseconds()
                    // At most one refresh every two seconds.
                    if (now - chatListViewModel.lastRefreshTime >= 2000L) {
                        // The time is stamped before launching, so taps at 10000 and 11500 ms
                        // start only one refresh even if isRefreshing has not been set yet.
                        chatListViewModel.lastRefreshTime = now
                        // The online state is read once, at tap time, and passed into the
                        // coroutine.
                        val isOnline = chatListViewModel.networkMonitor.isOnline()
                        chatListViewModel.viewModelScope.launch { chatListViewModel.refreshChats(isOnline) }
                    }
                }
            }
        }
    }
}
