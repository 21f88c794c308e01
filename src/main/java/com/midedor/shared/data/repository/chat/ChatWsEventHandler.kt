package com.midedor.shared.data.repository.chat

import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.wire.ws.WebSocketEvent
import kotlinx.datetime.Clock

/**
 * Maps raw WebSocket events to cache writes. Contains no UI state.
 */
class ChatWsEventHandler(
    private val cache: ChatCacheRepository,
    private val database: MidedorDatabase,
) {
    /**
     * Reactions from the socket are applied as the current user's own when the current user made
     * them (added sets isReacted to true, removed sets it to false); another member's move only the
     * count and user list. Batches are cached one message at a time, and event types not listed
     * write nothing.
     */
    fun handle(event: WebSocketEvent) {
        when (event) {
            is WebSocketEvent.NewMessage -> {
                val domain = event.message.toDomain()
                // Dropping the optimistic copy and inserting the server copy commit together.
                // Observers then never see both copies at once, or a moment where the message has
                // no copy at all.
                database.transaction {
                    cache.dropMatchingOptimistic(domain)
                    cache.cacheMessage(domain)
                }
            }
            is WebSocketEvent.UpdatedMessage ->
                cache.cacheMessage(event.message.toDomain())
            is WebSocketEvent.DeletedMessage ->
                database.midedorDbQueries.markMessageDeleted(
                    Clock.System.now().toString(),
                    event.messageId,
                )
            is WebSocketEvent.MessagePinned ->
                cache.cacheMessage(event.message.toDomain())
            is WebSocketEvent.MessageUnpinned ->
                database.midedorDbQueries.updateMessagePinned(0, null, null, event.messageId)
            is WebSocketEvent.MessageBatch ->
                event.messages.map { it.toDomain() }.forEach(cache::cacheMessage)
            is WebSocketEvent.ResumeBatch ->
                event.messages.map { it.toDomain() }.forEach(cache::cacheMessage)
            is WebSocketEvent.ResumeComplete,
            is WebSocketEvent.ResumeTooOld,
            -> Unit
            is WebSocketEvent.ReactionAdded ->
                cache.updateCachedReaction(event.messageId, event.emoji, add = true, userId = event.userId)
            is WebSocketEvent.ReactionRemoved ->
                cache.updateCachedReaction(event.messageId, event.emoji, add = false, userId = event.userId)
            // Other events carry nothing to persist.
            else -> Unit
        }
    }
}
