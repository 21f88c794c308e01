/*
 * Defines the closed set of action values for a chat channel screen. Some actions are requests,
 * such as loading, sending, editing, forwarding and searching. Others are results and events, such
 * as loaded messages, send acknowledgements and incoming updates. Because the interface is sealed,
 * every implementation lives in this package and module. A `when` over a ChatAction can therefore
 * be exhaustive without an else branch, and adding an action makes such expressions stop compiling
 * until it is handled. Actions with no payload are singleton objects; the rest are data classes
 * compared by value.
 */
package com.midedor.shared.chat.store

import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.ChannelHashtag
import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageReader
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.VideoFormat
import com.midedor.shared.domain.repository.TypingUser

sealed interface ChatAction {
    // Init
    data class InitChannel(val channelId: String, val currentUserId: String?, val currentUserRole: String, val aroundMessageId: String? = null) : ChatAction
    data class LoadMessages(val channelId: String, val aroundMessageId: String? = null) : ChatAction
    /**
     * As an object, LoadMore carries no cursor or channel id, so paging position has to come from
     * state held elsewhere, such as the nextCursor delivered with MessagesLoaded.
     */
    object LoadMore : ChatAction

    // Channel response
    data class ChannelLoaded(val name: String, val type: ChannelType, val canSendText: Boolean, val unreadCount: Int, val isMuted: Boolean, val onlineCount: Int = 0) : ChatAction
    data class MuteStateUpdated(val isMuted: Boolean) : ChatAction
    object ChannelLeft : ChatAction

    // Messages response
    data class MessagesLoaded(val messages: List<Message>, val nextCursor: String?, val hasMore: Boolean) : ChatAction
    data class LoadFailed(val error: String) : ChatAction

    // Sending
    data class SendTextMessage(val text: String, val replyToId: String? = null) : ChatAction
    data class AttachMedia(val localFilePath: String, val mimeType: String, val mediaType: MessageType, val displayName: String, val videoFormat: VideoFormat? = null, val durationMs: Long? = null) : ChatAction
    data class RetryMessage(val message: Message) : ChatAction
    /**
     * Unlike AttachMedia, every field after mediaType is optional with a null default. A plain
     * upload needs only path, MIME type and media type, and fields such as waveform, width and
     * height stay null when unused.
     */
    data class MediaUploadReady(val localFilePath: String, val mimeType: String, val mediaType: MessageType, val caption: String? = null, val videoFormat: VideoFormat? = null, val durationMs: Long? = null, val replyToId: String? = null, val waveform: List<Float>? = null, val fileName: String? = null, val fileSize: Long? = null, val width: Int? = null, val height: Int? = null) : ChatAction

    // Send acks
    data class SendAcked(val tempId: String, val confirmedMessage: Message) : ChatAction
    data class SendFailed(val tempId: String, val error: String) : ChatAction

    // Incoming updates
    data class MessageReceived(val message: Message, val optimisticId: String? = null) : ChatAction
    data class MessagesBatchReceived(val messages: List<Message>) : ChatAction
    data class MessageUpdated(val message: Message) : ChatAction
    data class MessageDeleted(val messageId: String) : ChatAction
    data class PresenceUpdated(val onlineCount: Int) : ChatAction
    data class TypingUsersUpdated(val typingUsers: List<TypingUser>) : ChatAction
    /**
     * Only a Boolean is carried, with no reason or error detail for a lost connection.
     */
    data class ConnectionStateChanged(val isConnected: Boolean) : ChatAction

    // Typing events
    data class StartTyping(val channelId: String) : ChatAction
    data class StopTyping(val channelId: String) : ChatAction

    // Pins
    data class PinnedMessagesUpdated(val pinned: List<Message>) : ChatAction
    /**
     * Pinning and unpinning, like reactions, identify the message only by id rather than carrying
     * the Message itself.
     */
    data class PinMessage(val messageId: String) : ChatAction
    data class UnpinMessage(val messageId: String) : ChatAction

    // Reactions
    data class AddReaction(val messageId: String, val emoji: String) : ChatAction
    data class RemoveReaction(val messageId: String, val emoji: String) : ChatAction

    // Edit / Delete / Reply
    data class BeginEdit(val message: Message) : ChatAction
    object CancelEdit : ChatAction
    data class ConfirmEdit(val newContent: String) : ChatAction
    data class DeleteMessage(val messageId: String) : ChatAction
    data class SetReplyingTo(val message: Message) : ChatAction
    object ClearReply : ChatAction
    object ClearAttachment : ChatAction

    // Forwarding
    data class StartForwarding(val message: Message) : ChatAction
    data class ForwardChannelsLoaded(val channels: List<Channel>) : ChatAction
    object CancelForwarding : ChatAction
    data class ConfirmForward(val targetChannelId: String) : ChatAction

    // Search in conversation
    data class SetSearchActive(val active: Boolean) : ChatAction
    data class UpdateSearchQuery(val query: String) : ChatAction
    object SearchNext : ChatAction
    object SearchPrevious : ChatAction

    // Mentions
    data class MentionSelected(val userId: String, val displayName: String) : ChatAction
    object DismissMentionSuggestions : ChatAction

    // Read by
    data class OpenReadByList(val messageId: String) : ChatAction
    data class ReadByListLoaded(val readers: List<MessageReader>) : ChatAction
    data class ReadByListFailed(val error: String) : ChatAction
    object CloseReadByList : ChatAction

    // Channel member
    object ToggleMute : ChatAction
    data class RefreshOnResume(val channelId: String) : ChatAction

    // Hashtags
    data class HashtagsLoaded(val tags: List<ChannelHashtag>) : ChatAction
    /**
     * tag is nullable, and null is the only way this action can express having no hashtag filter.
     */
    data class FilterByHashtag(val tag: String?) : ChatAction

    // UI
    object DismissError : ChatAction
    data class AtBottomChanged(val isAtBottom: Boolean) : ChatAction
    data class ComposerTextChanged(val text: String) : ChatAction
    /**
     * Only a single message id is carried, so the read position is one point in the conversation
     * rather than a set of messages.
     */
    data class MarkRead(val lastMessageId: String) : ChatAction
}
