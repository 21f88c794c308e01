/*
 * Declares the chat contract in two styles. Suspend calls fetch or change data once and return a
 * Result. Flow-returning observe methods give a stream of message, pinned-message and typing lists
 * for one channel. A group of methods tracks per-channel, per-user permission to send text. The
 * remaining non-suspend methods act on locally held messages by id. close stands apart as the
 * lifecycle call.
 */
package com.midedor.shared.domain.repository

import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.ChannelHashtag
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageReader
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.PaginatedResponse
import kotlinx.coroutines.flow.Flow

interface ChatRepository {
    // REST (Initial/Paginated)
    suspend fun getChannels(): Result<List<Channel>>
    /**
     * Every paging and filter argument is optional. A call with only channelId asks for the
     * default page, and cursor, hashtag and aroundMessageId narrow it.
     */
    suspend fun getMessages(channelId: String, cursor: String? = null, hashtag: String? = null, aroundMessageId: String? = null): Result<PaginatedResponse<Message>>
    suspend fun getChannel(channelId: String): Result<Channel>
    /**
     * content is nullable and type defaults to TEXT, so a media send passes mediaUrl with a
     * non-text type. The Result carries no message back.
     */
    suspend fun sendMessage(
        channelId: String,
        content: String?,
        type: MessageType = MessageType.TEXT,
        mediaUrl: String? = null,
        replyToId: String? = null,
    ): Result<Unit>
    suspend fun editMessage(channelId: String, messageId: String, content: String): Result<Unit>

    // Mutations
    suspend fun deleteMessage(channelId: String, messageId: String): Result<Unit>
    suspend fun reactToMessage(messageId: String, emoji: String): Result<Unit>
    suspend fun unreactToMessage(messageId: String, emoji: String): Result<Unit>
    suspend fun pinMessage(channelId: String, messageId: String): Result<Unit>
    suspend fun unpinMessage(channelId: String, messageId: String): Result<Unit>
    suspend fun updateReadReceipt(channelId: String, lastMessageId: String): Result<Unit>
    suspend fun getMessageReaders(channelId: String, messageId: String): Result<List<MessageReader>>

    /**
     * Returns a nullable Channel, unlike getOrCreateDirectChannel below. Both default target to
     * "admin".
     */
    suspend fun getDirectChannel(target: String = "admin"): Result<Channel?>

    suspend fun forwardMessage(sourceChannelId: String, targetChannelId: String, messageId: String): Result<Unit>

    /**
     * A null mutedUntilIso is accepted, and the Result holds a nullable string.
     */
    suspend fun setNotificationsMute(channelId: String, mutedUntilIso: String?): Result<String?>

    /** DM-канал с [target], создать при необходимости. */
    suspend fun getOrCreateDirectChannel(target: String = "admin"): Result<Channel>

    suspend fun getChannelHashtags(channelId: String): Result<List<ChannelHashtag>>

    suspend fun joinChannel(channelId: String): Result<Unit>

    suspend fun leaveChannel(channelId: String): Result<Unit>

    // Pins & Search
    suspend fun listPinnedMessages(channelId: String): Result<List<Message>>
    /**
     * With no limit given, at most 20 results are requested.
     */
    suspend fun searchMessages(channelId: String, query: String, limit: Int = 20): Result<List<Message>>

    // Typing
    fun observeTyping(channelId: String): Flow<List<TypingUser>>
    suspend fun startTyping(channelId: String)
    suspend fun stopTyping(channelId: String)

    // Lifecycle
    fun close()

    // Reactive Flows

    fun observeMessages(channelId: String): Flow<List<Message>>;
    /** Реактивный Flow Anheftungen/gepinnten Nachrichten. */
    fun observePinnedMessages(channelId: String): Flow<List<Message>>

    /**
     * The Boolean is nullable, so besides yes and no a third outcome exists that callers must
     * handle. composerCanSendText returns a plain Boolean.
     */
    suspend fun refreshPermissions(channelId: String, userId: String): Boolean?
    suspend fun composerCanSendText(channelId: String, userId: String): Boolean
    /**
     * Both updates are keyed by the pair of channelId and userId used by the permission methods
     * above.
     */
    suspend fun onPermissionsUpdated(channelId: String, userId: String, canSendText: Boolean)
    suspend fun onSendForbidden(channelId: String, userId: String)

    // Internal
    fun insertPendingMessageToDb(message: Message)

    /**
     * These are not suspend calls. They act on a message by id alone, with no channelId.
     */
    fun discardLocalMessage(messageId: String)
    fun updateMessageStatus(messageId: String, status: String)
    /**
     * Returns null when the cache gives no id for the channel.
     */
    suspend fun maxCachedMessageId(channelId: String): String?
}
