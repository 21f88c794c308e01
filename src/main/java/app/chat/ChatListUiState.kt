/*
 * Immutable snapshot of the chat list screen: channels, loading, refresh and error flags, the
 * user's role, which direct messages are allowed, and cache status.
 */
package app.chat

import app.cache.CacheState
import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.UserRole

data class ChatListUiState(
    val channels: List<Channel>,
    val isLoading: Boolean,
    val isRefreshing: Boolean,
    val error: String?,
    val isCreatingDm: Boolean,
    val isCheckingStatus: Boolean,
    val currentUserRole: UserRole,
    val canDmAdmin: Boolean,
    val canDmOwner: Boolean,
    val cacheState: CacheState
)
