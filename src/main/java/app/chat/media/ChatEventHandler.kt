/*
 * Turns socket chat events into ChatState actions sent to the channel's delegate, and reads the
 * current ChatState from that delegate's own delegate. Presence updates keep the shared
 * onlineUserIds set and publish its size. New, edited and pinned messages are dropped when a
 * channel is open and they belong to a different one, while deletions and batches pass through
 * without a channel check. An incoming message from the current user is paired with a pending
 * temporary message, so the action can name which one it replaces.
 */
package app.chat.media

import app.chat.ws.ChatEvent
import app.chat.ws.DeletedMessage
import app.chat.ws.MessageBatch
import app.chat.ws.MessageEdited
import app.chat.ws.MessagePinned
import app.chat.ws.NewMessage
import app.chat.ws.PresenceUpdate
import app.chat2.ChatState
import app.chat2.MessageDeleted
import app.chat2.MessageReceived
import app.chat2.MessageUpdated
import app.chat2.MessagesBatchReceived
import app.chat2.OnlineCountChanged
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.domain.model.MessageStatus
import kotlinx.coroutines.flow.StateFlow

internal class ChatEventHandler(
    private val channel: ChatEventChannel,
    private val onlineUserIds: MutableSet<String>
) {
    fun handle(event: ChatEvent) {
        val target = channel.delegate as ChatEventChannel
        @Suppress("UNCHECKED_CAST")
        val stateFlow = target.delegate as StateFlow<ChatState>
        // The channel id is read once per event, and null turns off the per-channel filtering
        // below.
        val currentChannelId = stateFlow.value.channelId
        when (event) {
            is PresenceUpdate -> {
                // Any status other than "online" removes the user. Because the set keeps
                // duplicates out, repeated online updates for one user count once.
                if (event.status == "online") onlineUserIds.add(event.userId) else onlineUserIds.remove(event.userId)
                target.dispatch(OnlineCountChanged(onlineUserIds.size))
            }
            is NewMessage -> {
                if (currentChannelId != null && event.message.channelId != currentChannelId) return
                val msg = event.message.toDomain()
                val currentUserId = stateFlow.value.currentUserId
                // A null current user id never marks a message as mine, so such messages skip the
                // temporary-message matching.
                val markAsMine = currentUserId != null && msg.senderId == currentUserId
                val msgToAdd = if (markAsMine) msg.copy(isMine = true) else msg
                // Ищем временное сообщение, которое заменит пришедшее: сначала по clientNonce, затем по отправителю и типу
                val replaceTempId = if (msgToAdd.isMine) {
                    val nonce = msgToAdd.clientNonce
                    (if (!nonce.isNullOrEmpty()) {
                        // A clientNonce match wins outright and is tried before any other rule.
                        // Only temp_ ids that are still PENDING can match.
                        stateFlow.value.messages.firstOrNull { m -> m.id.startsWith("temp_") && m.clientNonce == nonce && m.status == MessageStatus.PENDING }?.id
                    } else null)
                        ?: run {
                        val pendingMatching = stateFlow.value.messages.filter { m -> m.id.startsWith("temp_") && m.senderId == msgToAdd.senderId && m.type == msgToAdd.type && m.status == MessageStatus.PENDING }
                        if (pendingMatching.isEmpty()) null
                        else {
                            val sameContent = pendingMatching.firstOrNull { p -> p.content == msgToAdd.content }
                            // Identical content is preferred, otherwise the newest pending message
                            // is used. Example: pending A ("hi", createdAt 10) and B ("yo",
                            // createdAt 20). An incoming "hi" replaces A, and an incoming "ok"
                            // replaces B.
                            sameContent?.id ?: pendingMatching.maxByOrNull { m -> m.createdAt }?.id
                        }
                    }
                } else null
                target.dispatch(MessageReceived(message = msgToAdd, replaceTempId = replaceTempId))
            }
            is MessageEdited -> {
                if (currentChannelId != null && event.message.channelId != currentChannelId) return
                target.dispatch(MessageUpdated(event.message.toDomain()))
            }
            is DeletedMessage -> target.dispatch(MessageDeleted(event.messageId))
            is MessageBatch -> {
                val messages = event.messages.map { it.toDomain() }
                target.dispatch(MessagesBatchReceived(messages))
            }
            is MessagePinned -> {
                if (currentChannelId != null && event.message.channelId != currentChannelId) return
                target.dispatch(MessageUpdated(event.message.toDomain()))
            }
        }
    }
}
