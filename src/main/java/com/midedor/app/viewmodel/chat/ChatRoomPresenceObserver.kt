package com.midedor.app.viewmodel.chat

import com.midedor.shared.chat.store.ChatAction
import com.midedor.shared.chat.store.ChatStore
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.domain.model.Message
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
     * Restarting cancels the previous collection, and presence restarts from an empty set, so
     * earlier online users are not counted until they report again.
     */
    fun observe() {
        job?.cancel()
        // Holds user ids reported online; repeated "online" events for one user count once, and
        // the dispatched count is its size.
        val presenceMap = mutableSetOf<String>()
        job = webSocketManager.events
            .onEach { event ->
                val currentChannelId = store.state.value.channelId
                when (event) {
                    is WebSocketEvent.PresenceUpdate -> {
                        // Per-contact online status from backend
                        if (event.status == "online") {
                            presenceMap.add(event.userId)
                        } else {
                            presenceMap.remove(event.userId)
                        }
                        store.dispatch(ChatAction.PresenceUpdated(onlineCount = presenceMap.size))
                    }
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
