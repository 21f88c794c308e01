package app.chat

import app.chat.media.TokenSource
import app.websocket.ConnectionState
import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.UserRole

/**
 * Snapshot of all UI state for the chat room screen.
 */
data class ChatRoomUiState(
    val channelName: String?,
    val channelType: ChannelType,
    val canSendText: Boolean,
    val messages: List<Message>,
    val pinnedMessages: List<Message>,
    val isLoading: Boolean,
    val isRefreshing: Boolean,
    val error: String?,
    val nextCursor: String?,
    val hasMore: Boolean,
    val typingUsers: List<String>,
    val isRecording: Boolean,
    val isRecordingVideo: Boolean,
    val recordingDurationSeconds: Long,
    val isUploading: Boolean,
    val uploadProgress: Float,
    val uploadStatus: String?,
    val connectionState: ConnectionState,
    val onlineCount: Int,
    val replyingTo: Message?,
    val editingMessage: Message?,
    val currentUserId: String?,
    val currentUserRole: UserRole,
    val isSearchActive: Boolean,
    val searchQuery: String,
    val matchedMessageIds: List<String>,
    val matchedMessageIdSet: Set<String>,
    val currentMatchIndex: Int,
    val totalMatchCount: Int,
    val readByMessageId: String?,
    val readByList: List<String>,
    val readByLoading: Boolean,
    val readByError: String?,
    val forwardingMessage: Message?,
    val forwardChannels: List<String>,
    val mentionSuggestions: List<String>,
    val showMentionSuggestions: Boolean,
    val activeHashtagFilter: String?,
    val curatedHashtags: List<String>,
    val isMuted: Boolean,
    val isMuteSaving: Boolean,
    val channelUnreadCount: Int,
    val pendingAttachment: TokenSource?,
)
