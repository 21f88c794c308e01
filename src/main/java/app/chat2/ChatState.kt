/*
 * Holds one immutable snapshot of a chat screen: the channel, its message list with a paging
 * cursor, connection and typing info, and the composer draft with reply, edit and pending
 * attachment details. It also holds search and hashtag filtering, forwarding, the read-by list for
 * a single message, and mute status. No property has a default, so every instance must be built
 * with all of them supplied.
 */
package app.chat2

import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.model.VideoFormat

/**
 * Being a data class, equality and copy are generated from every property, so changing one field
 * means building a new instance; messages is typed Any, so its items need a cast before use.
 */
data class ChatState(
    val channelId: String?,
    val channelName: String?,
    val channelType: ChannelType,
    val canSendText: Boolean,
    val messages: List<Any>,
    val pinnedMessages: List<Message>,
    val nextCursor: String?,
    val hasMore: Boolean,
    val isLoading: Boolean,
    val isRefreshing: Boolean,
    val error: String?,
    val isConnected: Boolean,
    val onlineCount: Int,
    val typingUsers: List<String>,
    val currentUserId: String?,
    val currentUserRole: UserRole,
    // Composer
    val composerText: String,
    val replyingTo: Message?,
    val editingMessage: Message?,
    val pendingAttachmentPath: String?,
    val pendingAttachmentMimeType: String?,
    val pendingAttachmentType: MessageType?,
    val pendingAttachmentDisplayName: String?,
    val pendingAttachmentVideoFormat: VideoFormat?,
    val pendingAttachmentDurationMs: Long?,
    val mentionSuggestions: List<String>,
    val showMentionSuggestions: Boolean,
    // Search
    val isSearchActive: Boolean,
    val searchQuery: String,
    val matchedMessageIds: List<String>,
    val currentMatchIndex: Int,
    val totalMatchCount: Int,
    val activeHashtagFilter: String?,
    val curatedHashtags: List<String>,
    // Forwarding
    val forwardingMessage: Message?,
    val forwardChannels: List<String>,
    val channelUnreadCount: Int,
    val isAtBottom: Boolean,
    // Read-by
    val readByMessageId: String?,
    val readByList: List<String>,
    val readByLoading: Boolean,
    val readByError: String?,
    // Mute
    val isMuted: Boolean,
    val isMuteSaving: Boolean,
)
