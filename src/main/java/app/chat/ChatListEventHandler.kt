package app.chat

import androidx.lifecycle.viewModelScope
import app.log.EventLog
import app.chat.ws.ChatEvent
import com.midedor.shared.data.api.dto.toDomain
import kotlinx.coroutines.launch

class ChatListEventHandler(
    private val viewModel: ChatListViewModel
) {
    suspend fun handle(event: ChatEvent) {
        when (event) {
            is ChatEvent.NewMessage -> {
                val currentList = viewModel.getState().channels
                val msg = event.message
                // Messages for channels not in the list are dropped. The matched channel keeps its
                // position; nothing is reordered.
                val index = currentList.indexOfFirst { it.id == msg.channelId }
                if (index != -1) {
                    val currentUserId = viewModel.currentUserId
                    // Own messages, or an unknown current user, don't raise the unread count
                    val unreadIncrement = if (currentUserId == null || msg.senderId == currentUserId) 0 else 1
                    val updatedChannel = currentList[index].copy(
                        unreadCount = currentList[index].unreadCount + unreadIncrement,
                        lastMessage = msg.toDomain()
                    )
                    // A new list is built so the state receives a fresh instance instead of the
                    // old list being changed in place.
                    val newList = currentList.toMutableList()
                    newList[index] = updatedChannel
                    viewModel.setState(viewModel.getState().copy(channels = newList))
                }
            }
            
            is ChatEvent.MessageUpdated -> {
                val currentList = viewModel.getState().channels
                val msg = event.message
                val index = currentList.indexOfFirst { it.id == msg.channelId }
                // Only an edit to the channel's current last message changes the preview. Edits to
                // older messages are ignored.
                if (index != -1 && currentList[index].lastMessage?.id == msg.id) {
                    val updatedChannel = currentList[index].copy(lastMessage = msg.toDomain())
                    val newList = currentList.toMutableList()
                    newList[index] = updatedChannel
                    viewModel.setState(viewModel.getState().copy(channels = newList))
                }
            }
            
            is ChatEvent.DeletedMessage -> {
                // No change to the list
            }

            is ChatEvent.Connected -> {
                EventLog.logInfo("ws.connected", emptyMap())
                // Launched so the user refresh runs alongside refreshIfStale instead of before it.
                viewModel.viewModelScope.launch {
                    viewModel.refreshUsers()
                }
                EventLog.logInfo("ws.connected → metadata silentRefresh", emptyMap())
                viewModel.refreshIfStale()
            }

            is ChatEvent.Disconnected -> {
                EventLog.logInfo("ws.disconnected", emptyMap())
            }

            is ChatEvent.Reconnected -> {
                EventLog.logInfo("ws.reconnect", emptyMap())
            }
            
            is ChatEvent.ChannelRead -> {
                val currentUserId = viewModel.currentUserId
                // Only read events from the current user clear a channel. With no known user, all
                // of them are ignored.
                if (currentUserId != null && event.userId == currentUserId) {
                    viewModel.markChannelRead(event.channelId)
                }
            }

            is ChatEvent.ChannelMetadataChanged -> {
                // Metadata and role changes are not patched in place. They go through
                // refreshIfStale.
                viewModel.refreshIfStale()
            }

            is ChatEvent.PresenceUpdate -> {
                // No change to the list
            }

            is ChatEvent.RoleChanged -> {
                viewModel.refreshIfStale()
            }
        }
    }
}
