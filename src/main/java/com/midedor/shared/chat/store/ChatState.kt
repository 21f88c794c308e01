/*
 * Holds the whole state of one chat view as a data class of read-only properties with defaults, so
 * a changed state is made by copying it with new field values. Two derived flags are computed from
 * those properties on each read rather than stored.
 */
package com.midedor.shared.chat.store

import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.ChannelHashtag
import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageReader
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.model.VideoFormat
import com.midedor.shared.domain.repository.TypingUser

/**
 * The defaults describe a fresh screen: no channel or messages, not loading or connected, role
 * USER, channel type PUBLIC and text sending allowed. Search starts with currentMatchIndex at -1,
 * outside any list index, while totalMatchCount is 0.
 */
data class ChatState(
    val channelId: String? = null,
    val channelName: String? = null,
    val channelType: ChannelType = ChannelType.PUBLIC,
    val canSendText: Boolean = true,

    val messages: List<Message> = emptyList(),
    val pinnedMessages: List<Message> = emptyList(),
    val nextCursor: String? = null,
    val hasMore: Boolean = false,

    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,

    val isConnected: Boolean = false,
    val onlineCount: Int = 0,
    val typingUsers: List<TypingUser> = emptyList(),

    val currentUserId: String? = null,
    val currentUserRole: UserRole = UserRole.USER,

    val composerText: String = "",
    val replyingTo: Message? = null,
    val editingMessage: Message? = null,

    val pendingAttachmentPath: String? = null,
    val pendingAttachmentMimeType: String? = null,
    val pendingAttachmentType: MessageType? = null,
    val pendingAttachmentDisplayName: String? = null,
    val pendingAttachmentVideoFormat: VideoFormat? = null,
    val pendingAttachmentDurationMs: Long? = null,

    val mentionSuggestions: List<MentionSuggestion> = emptyList(),
    val showMentionSuggestions: Boolean = false,

    val isSearchActive: Boolean = false,
    val searchQuery: String = "",
    val matchedMessageIds: List<String> = emptyList(),
    val currentMatchIndex: Int = -1,
    val totalMatchCount: Int = 0,

    val activeHashtagFilter: String? = null,
    val curatedHashtags: List<ChannelHashtag> = emptyList(),

    val forwardingMessage: Message? = null,
    val forwardChannels: List<Channel> = emptyList(),

    val channelUnreadCount: Int = 0,

    val isAtBottom: Boolean = false,

    val readByMessageId: String? = null,
    val readByList: List<MessageReader> = emptyList(),
    val readByLoading: Boolean = false,
    val readByError: String? = null,

    val isMuted: Boolean = false,
    val isMuteSaving: Boolean = false,
) {
    // True only for ADMIN or MODERATOR, so the default USER role gives false. Because this
    // property sits in the class body, it is left out of equals, hashCode, copy and toString.
    val isAdminOrModerator: Boolean
        get() = currentUserRole == UserRole.ADMIN || currentUserRole == UserRole.MODERATOR

    // Checks only pendingAttachmentPath. A non-null path reports true even when the mime type,
    // type or name are still null.
    val hasPendingAttachment: Boolean get() = pendingAttachmentPath != null
}
