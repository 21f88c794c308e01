package com.midedor.app.viewmodel

import com.midedor.app.viewmodel.chat.PendingAttachment
import com.midedor.shared.data.websocket.ConnectionState
import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.ChannelHashtag
import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageReader
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.repository.TypingUser

/**
 * Snapshot of all UI state for the chat room screen. Most fields mirror the chat store's
 * ChatState; recording, upload, connection and pending-attachment fields are set by
 * ChatRoomViewModel itself. The defaults describe a room with nothing loaded.
 */
data class ChatRoomUiState(
    val channelName: String? = null,
    val channelType: ChannelType = ChannelType.PUBLIC,
    val canSendText: Boolean = true,
    val messages: List<Message> = emptyList(),
    val pinnedMessages: List<Message> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
    val typingUsers: List<TypingUser> = emptyList(),
    val isRecording: Boolean = false,
    val isRecordingVideo: Boolean = false,
    val recordingDurationSeconds: Long = 0L,
    val isUploading: Boolean = false,
    val uploadProgress: Float = 0f,
    val uploadStatus: String? = null,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val onlineCount: Int = 0,
    val replyingTo: Message? = null,
    val editingMessage: Message? = null,
    val currentUserId: String? = null,
    val currentUserRole: UserRole = UserRole.USER,
    val isSearchActive: Boolean = false,
    val searchQuery: String = "",
    val matchedMessageIds: List<String> = emptyList(),
    val matchedMessageIdSet: Set<String> = emptySet(),
    val currentMatchIndex: Int = -1,
    val totalMatchCount: Int = 0,
    val readByMessageId: String? = null,
    val readByList: List<MessageReader> = emptyList(),
    val readByLoading: Boolean = false,
    val readByError: String? = null,
    val forwardingMessage: Message? = null,
    val forwardChannels: List<Channel> = emptyList(),
    val mentionSuggestions: List<MentionSuggestion> = emptyList(),
    val showMentionSuggestions: Boolean = false,
    val activeHashtagFilter: String? = null,
    val curatedHashtags: List<ChannelHashtag> = emptyList(),
    val isMuted: Boolean = false,
    val isMuteSaving: Boolean = false,
    val channelUnreadCount: Int = 0,
    val pendingAttachment: PendingAttachment? = null,
) {
    /** True only for ADMIN and MODERATOR, as in the chat store's state. */
    val isAdminOrModerator: Boolean
        get() = currentUserRole == UserRole.ADMIN || currentUserRole == UserRole.MODERATOR
}
