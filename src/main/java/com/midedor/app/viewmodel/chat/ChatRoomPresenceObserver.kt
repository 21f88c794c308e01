package com.midedor.app.viewmodel.chat

import com.midedor.shared.chat.store.ChatAction
import com.midedor.shared.chat.store.ChatStore
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageReaction
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.wire.ws.WebSocketEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Observes WebSocket events and translates them into store actions.
 * Also manages presence counting logic.
 */
class ChatRoomPresenceObserver(
    private val webSocketManager: WebSocketManager,
    private val store: ChatStore,
    private val scope: CoroutineScope,
) {
    private var job: Job? = null

    /**
     * Restarting cancels the previous collection. The count starts from the channel's onlineCount
     * (ChannelLoaded) and each change of another user's status moves it by one.
     */
    fun observe() {
        job?.cancel()
        // Last status reported per user since the room opened; a repeated status changes nothing.
        // A user's first event is a change from the other status, which the channel's count holds.
        val presenceMap = mutableMapOf<String, Boolean>()
        job = webSocketManager.events
            .onEach { event ->
                val currentChannelId = store.state.value.channelId
                when (event) {
                    is WebSocketEvent.PresenceUpdate -> {
                        // Per-contact online status from backend; the user's own socket is counted
                        // in the channel's count while the room is open.
                        val online = event.status == "online"
                        if (event.userId == store.state.value.currentUserId || presenceMap.put(event.userId, online) == online) return@onEach
                        val count = store.state.value.onlineCount + if (online) 1 else -1
                        store.dispatch(ChatAction.PresenceUpdated(onlineCount = count.coerceAtLeast(0)))
                    }
                    is WebSocketEvent.ReactionAdded -> othersReaction(event.messageId, event.emoji, event.userId, add = true)
                    is WebSocketEvent.ReactionRemoved -> othersReaction(event.messageId, event.emoji, event.userId, add = false)
                    is WebSocketEvent.NewMessage -> {
                        // With no channel selected, messages from every channel pass this filter.
                        if (currentChannelId != null && event.message.channelId != currentChannelId) return@onEach
                        // Messages whose sender equals the current user are marked mine even if
                        // the server flag is false.
                        val domain = event.message.toDomain().let {
                            it.copy(
                                isMine = it.isMine || (store.state.value.currentUserId?.let { uid -> it.senderId == uid } == true),
                            )
                        }
                        // Only own messages try to replace a pending temp entry.
                        val tempId = if (domain.isMine) findMatchingTempId(domain) else null
                        store.dispatch(ChatAction.MessageReceived(domain, tempId))
                    }
                    is WebSocketEvent.UpdatedMessage -> {
                        if (currentChannelId != null && event.message.channelId != currentChannelId) return@onEach
                        store.dispatch(ChatAction.MessageUpdated(event.message.toDomain()))
                    }
                    is WebSocketEvent.DeletedMessage -> {
                        // Deletes and batches are not filtered by channel.
                        store.dispatch(ChatAction.MessageDeleted(event.messageId))
                    }
                    is WebSocketEvent.MessageBatch -> {
                        store.dispatch(ChatAction.MessagesBatchReceived(event.messages.map { it.toDomain() }))
                    }
                    is WebSocketEvent.MessagePinned -> {
                        if (currentChannelId != null && event.message.channelId != currentChannelId) return@onEach
                        store.dispatch(ChatAction.MessageUpdated(event.message.toDomain()))
                    }
                    else -> { /* ignore */ }
                }
            }
            .launchIn(scope)
    }

    /**
     * Another member's reaction moves the message's count and user list; the viewer's own mark
     * stays. Own reactions are already applied by AddReaction / RemoveReaction.
     */
    private fun othersReaction(messageId: String, emoji: String, userId: String, add: Boolean) {
        if (userId == store.state.value.currentUserId) return
        val message = store.state.value.messages.firstOrNull { it.id == messageId } ?: return
        val existing = message.reactions.firstOrNull { it.emoji == emoji }
        val reactions = when {
            existing == null -> if (add) message.reactions + MessageReaction(emoji = emoji, count = 1, users = listOf(userId)) else return
            add && userId in existing.users -> return
            else -> message.reactions.mapNotNull { r ->
                if (r !== existing) r
                else r.copy(count = r.count + if (add) 1 else -1, users = if (add) r.users + userId else r.users - userId).takeIf { it.count > 0 }
            }
        }
        store.dispatch(ChatAction.MessageUpdated(message.copy(reactions = reactions)))
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    /**
     * Сопоставляет входящее серверное сообщение с pending-сообщением.
     * Приоритет: `clientNonce`, иначе поиск среди pending-сообщений того же
     * отправителя и типа — сначала по контенту, затем самое позднее.
     */
    private fun findMatchingTempId(incoming: Message): String? {
        val nonce = incoming.clientNonce
        // A null or empty nonce skips straight to the fallback match.
        if (!nonce.isNullOrEmpty()) {
            val byNonce = store.state.value.messages.firstOrNull { msg ->
                msg.id.startsWith("temp_") &&
                    msg.clientNonce == nonce &&
                    msg.status == MessageStatus.PENDING
            }
            if (byNonce != null) return byNonce.id
        }

        // Fallback без совпадения по clientNonce
        val matchCandidates = store.state.value.messages.filter { msg ->
            msg.id.startsWith("temp_") &&
                msg.senderId == incoming.senderId &&
                msg.type == incoming.type &&
                msg.status == MessageStatus.PENDING
        }
        if (matchCandidates.isEmpty()) return null

        // Among pending temps with the same sender and type, the first with equal content wins,
        // otherwise the newest by createdAt. Example: pending "hi" then "ok"; incoming "ok"
        // matches the second, incoming "yo" matches the newer one.
        val contentMatched = matchCandidates.firstOrNull { it.content == incoming.content }
        return contentMatched?.id
            ?: matchCandidates.maxByOrNull { it.createdAt }?.id
    }

}
