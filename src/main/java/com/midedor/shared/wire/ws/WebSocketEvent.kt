/*
 * Models the events a WebSocket layer can report as one closed hierarchy. Message, reaction, pin,
 * read, typing and presence events carry DTOs or ids, resume events carry per-channel replay data,
 * and payload-free objects mark connection state. Because the class is sealed, a Kotlin when over
 * it can be exhaustive, so a new subtype must be handled in every such when.
 */
package com.midedor.shared.wire.ws

import com.midedor.shared.wire.dto.MessageDto

sealed class WebSocketEvent {
    data class NewMessage(val message: MessageDto) : WebSocketEvent()
    data class UpdatedMessage(val message: MessageDto) : WebSocketEvent()
    data class DeletedMessage(val messageId: String, val channelId: String) : WebSocketEvent()
    data class TypingUpdate(val channelId: String, val users: List<TypingUserDto>) : WebSocketEvent()
    data class PresenceUpdate(val userId: String, val status: String) : WebSocketEvent()
    /**
     * A resume may arrive as several batches for one channel; hasMore is carried per batch.
     */
    data class ResumeBatch(
        val channelId: String,
        val messages: List<MessageDto>,
        val hasMore: Boolean
    ) : WebSocketEvent()
    data class ResumeComplete(val channelId: String) : WebSocketEvent()
    data class ResumeTooOld(val channelId: String) : WebSocketEvent()
    data class MessageBatch(val channelId: String, val messages: List<MessageDto>) : WebSocketEvent()
    data class ReactionAdded(val messageId: String, val emoji: String, val userId: String) : WebSocketEvent()
    data class ReactionRemoved(val messageId: String, val emoji: String, val userId: String) : WebSocketEvent()
    data class MessagePinned(val message: MessageDto) : WebSocketEvent()
    data class MessageUnpinned(val messageId: String, val channelId: String) : WebSocketEvent()
    data class ChannelRead(val channelId: String, val userId: String, val lastReadMessageId: String) : WebSocketEvent()
    /**
     * Both fields are nullable, so consumers must accept a ban with no channel or no reason.
     */
    data class UserBanned(val channelId: String?, val reason: String?) : WebSocketEvent()
    data class ProfileUpdated(val feedAccess: Boolean) : WebSocketEvent()
    data class PermissionsUpdated(val channelId: String, val permissions: ChannelPermissionsDto) : WebSocketEvent()
    /**
     * Only the reason is guaranteed; messageId may be null.
     */
    data class PendingFlushFailed(val messageId: String?, val reason: String) : WebSocketEvent()
    data class Error(val code: String, val message: String) : WebSocketEvent()
    /**
     * Data objects are singletons with a generated toString and carry no payload.
     */
    data object Connected : WebSocketEvent()
    data object Disconnected : WebSocketEvent()
    data object Reconnecting : WebSocketEvent()
    data object AuthFailed : WebSocketEvent()
}
