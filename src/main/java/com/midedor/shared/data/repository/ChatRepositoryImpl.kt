/*
 * Implements the chat repository on top of three sources: REST calls through ChatApi, a local
 * database cache, and websocket events. Most reads and writes go to the API and then write the
 * result into the cache, so flows built on cached rows update. getMessages falls back to cached
 * rows when the network call throws. A coroutine scope collects socket events into the event
 * handler and the permissions cache, and loads the current user id; observeMessages waits for that
 * load. close cancels the scope and starts the same collectors again on a fresh one.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.data.api.ChatApi
import com.midedor.shared.data.api.TransientServerException
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.data.repository.chat.ChatCacheRepository
import com.midedor.shared.data.repository.chat.ChatWsEventHandler
import com.midedor.shared.data.repository.chat.PermissionsCacheRepository
import com.midedor.shared.data.storage.TokenStorage
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.ChannelHashtag
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageReader
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.PaginatedResponse
import com.midedor.shared.domain.repository.ChatRepository
import com.midedor.shared.domain.repository.TypingUser
import com.midedor.shared.wire.ws.WebSocketEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.json.Json

/**
 * When injectedCache or permissionsCache is null, a default is built from the same database, so
 * both caches and the event handler share one store.
 */
class ChatRepositoryImpl(
    private val chatApi: ChatApi,
    private val webSocketManager: WebSocketManager,
    private val database: MidedorDatabase,
    internal val tokenStorage: TokenStorage,
    private val json: Json,
    injectedCache: ChatCacheRepository? = null,
    permissionsCache: PermissionsCacheRepository? = null,
) : ChatRepository {

    @Volatile
    internal var cachedCurrentUserId: String? = null

    /**
     * These are vars because close cancels the job, and a cancelled Job cannot be reused, so a new
     * job and scope must replace them.
     */
    private var scopeJob = SupervisorJob()
    private var scope = CoroutineScope(scopeJob + Dispatchers.Default)

    @Volatile
    private var userIdReady = CompletableDeferred<Unit>()

    internal val cache: ChatCacheRepository =
        injectedCache ?: ChatCacheRepository(database, json) { cachedCurrentUserId }
    internal val wsEventHandler = ChatWsEventHandler(cache, database)
    private val permissions: PermissionsCacheRepository =
        permissionsCache ?: PermissionsCacheRepository(database)

    // Starts socket event collection and loads the current user id.
    init {
        // Each event goes to the general handler first, then the permissions handler, one after
        // the other, until the scope is cancelled.
        scope.launch {
            webSocketManager.events.collect { event ->
                wsEventHandler.handle(event)
                handlePermissionsUpdatedEvent(event)
            }
        }
        scope.launch {
            cachedCurrentUserId = tokenStorage.getUserId()
            userIdReady.complete(Unit)
        }
    }

    /**
     * Restarts the background work rather than ending it, so the repository stays usable after
     * close with the user id loaded again.
     */
    override fun close() {
        scopeJob.cancel()
        scopeJob = SupervisorJob()
        scope = CoroutineScope(scopeJob + Dispatchers.Default)
        cachedCurrentUserId = null
        // Only a completed gate is replaced; a pending one is kept, so collectors already waiting
        // on it are released by the new load below.
        if (userIdReady.isCompleted) userIdReady = CompletableDeferred()
        scope.launch {
            webSocketManager.events.collect { event ->
                wsEventHandler.handle(event)
                handlePermissionsUpdatedEvent(event)
            }
        }
        scope.launch {
            cachedCurrentUserId = tokenStorage.getUserId()
            userIdReady.complete(Unit)
        }
        // Exceptions from destroy are swallowed so close itself never throws for them.
        try { webSocketManager.destroy() } catch (_: Exception) {}
    }

    override suspend fun getOrCreateDirectChannel(target: String): Result<Channel> = runCatching {
        chatApi.getOrCreateDirectChannel(target).toDomain()
    }

    override suspend fun getDirectChannel(target: String): Result<Channel?> = runCatching {
        chatApi.getDirectChannel(target)?.toDomain()
    }

    override suspend fun getChannels(): Result<List<Channel>> = runCatching {
        // Only this call is retried on transient server errors; the others fail on the first
        // exception.
        withTransientRetry { chatApi.getChannels() }.map { it.toDomain() }
    }

    override suspend fun getChannel(channelId: String): Result<Channel> = runCatching {
        val channel = chatApi.getChannel(channelId).toDomain()
        val uid = currentUserId()
        // The permission is cached only when a user id is known; otherwise the channel is still
        // returned.
        if (uid != null) permissions.cachePermission(channelId, uid, channel.canSendText)
        channel
    }

    /**
     * With no cached entry the composer defaults to allowing text.
     */
    override suspend fun composerCanSendText(channelId: String, userId: String): Boolean =
        permissions.cachedCanSendText(channelId, userId) ?: true

    /**
     * Refreshes through getChannel, which stores canSendText for the current user as a side
     * effect; returns null when the fetch fails.
     */
    override suspend fun refreshPermissions(channelId: String, userId: String): Boolean? =
        getChannel(channelId).getOrNull()?.canSendText

    override suspend fun onPermissionsUpdated(channelId: String, userId: String, canSendText: Boolean) {
        permissions.cachePermission(channelId, userId, canSendText)
    }

    override suspend fun onSendForbidden(channelId: String, userId: String) {
        permissions.invalidate(channelId, userId)
        // The entry is invalidated first, so if the refresh then fails, composerCanSendText finds
        // nothing and returns true instead of the stale value.
        refreshPermissions(channelId, userId)
    }

    /**
     * A null from storage is assigned too, which leaves the field null, so the next call asks
     * storage again.
     */
    private suspend fun currentUserId(): String? =
        cachedCurrentUserId ?: tokenStorage.getUserId().also { cachedCurrentUserId = it }

    internal suspend fun handlePermissionsUpdatedEvent(event: WebSocketEvent) {
        if (event !is WebSocketEvent.PermissionsUpdated) return
        // Permission updates arriving before a user id is known are dropped.
        val uid = currentUserId() ?: return
        permissions.cachePermission(event.channelId, uid, event.permissions.canSendText)
    }

    override suspend fun joinChannel(channelId: String): Result<Unit> = runCatching {
        chatApi.joinChannel(channelId)
    }

    override suspend fun leaveChannel(channelId: String): Result<Unit> = runCatching {
        chatApi.leaveChannel(channelId)
    }

    override suspend fun updateReadReceipt(channelId: String, lastMessageId: String): Result<Unit> =
        runCatching { chatApi.updateReadReceipt(channelId, lastMessageId) }

    override suspend fun setNotificationsMute(
        channelId: String,
        mutedUntilIso: String?,
    ): Result<String?> =
        runCatching {
            chatApi.setNotificationsMute(channelId, mutedUntilIso).notificationsMutedUntil
        }

    override suspend fun getMessages(
        channelId: String,
        cursor: String?,
        hashtag: String?,
        aroundMessageId: String?,
    ): Result<PaginatedResponse<Message>> {
        return try {
            val response = chatApi.getMessages(channelId, cursor, hashtag = hashtag, aroundMessageId = aroundMessageId)
            val messages = response.data.map { it.toDomain() }
            // Each fetched message is written to the cache before returning, so observeMessages
            // also shows it.
            messages.forEach { cache.cacheMessage(it) }
            Result.success(PaginatedResponse(
                items = messages,
                nextCursor = response.nextCursor,
                hasMore = response.hasMore
            ))
        } catch (e: Exception) {
            // The fallback reads by channelId alone, at most 50 rows, regardless of cursor,
            // hashtag or aroundMessageId; a null cursor and hasMore false stop further paging. If
            // the cache is empty, the original exception is returned.
            val cached = cache.getCachedMessages(channelId, limit = 50)
            if (cached.isNotEmpty()) Result.success(PaginatedResponse(cached, null, false))
            else Result.failure(e)
        }
    }

    override suspend fun maxCachedMessageId(channelId: String): String? {
        // Returns null when the query yields no row or a null maximum; the id is stored as a
        // number and converted to text.
        return database.midedorDbQueries.selectMaxConfirmedMessageId(channelId)
            .executeAsOneOrNull()?.maxId?.toString()
    }

    /**
     * The first emission waits until the initial user-id load completes, since converting rows
     * goes through a cache built with a lambda reading cachedCurrentUserId.
     */
    override fun observeMessages(channelId: String): Flow<List<Message>> =
        cache.observeMessageRows(channelId)
            .onStart { userIdReady.await() }
            .map { rows -> rows.map { row -> cache.rowToMessage(row) } }

    /**
     * Unlike observeMessages, this flow does not wait for the user id.
     */
    override fun observePinnedMessages(channelId: String): Flow<List<Message>> =
        cache.observePinnedRows(channelId)
            .map { rows -> rows.map { row -> cache.rowToMessage(row) } }

    /**
     * Typing state comes straight from socket events with no caching; each update carries the full
     * list for the channel.
     */
    override fun observeTyping(channelId: String): Flow<List<TypingUser>> =
        webSocketManager.events
            .filterIsInstance<WebSocketEvent.TypingUpdate>()
            .filter { it.channelId == channelId }
            .map { update -> update.users.map { TypingUser(id = it.id, name = it.name) } }

    override suspend fun searchMessages(
        channelId: String,
        query: String,
        limit: Int,
    ): Result<List<Message>> = runCatching {
        chatApi.searchMessages(channelId, query, limit).map { it.toDomain() }
    }

    override suspend fun getMessageReaders(
        channelId: String,
        messageId: String,
    ): Result<List<MessageReader>> = runCatching {
        // Name and avatar are null when the reader entry has no user attached.
        chatApi.getMessageReaders(channelId, messageId).map {
            MessageReader(
                userId = it.userId,
                name = it.user?.name,
                avatarUrl = it.user?.avatarUrl,
            )
        }
    }

    override suspend fun listPinnedMessages(channelId: String): Result<List<Message>> =
        runCatching {
            // Cached too: the pinned bar follows the cache's pinned rows, which hold no pinned
            // message older than the loaded pages otherwise.
            chatApi.listPinnedMessages(channelId).map { it.toDomain() }.onEach { cache.cacheMessage(it) }
        }

    override suspend fun getChannelHashtags(channelId: String): Result<List<ChannelHashtag>> =
        runCatching {
            chatApi.getChannelHashtags(channelId).map { dto ->
                ChannelHashtag(
                    dto.id,
                    dto.channelId,
                    dto.label,
                    dto.isPinned,
                    dto.pinOrder,
                )
            }
        }

    @Deprecated(
        "DELETED — use SendPipeline.",
        level = DeprecationLevel.ERROR,
    )
    /**
     * Marked deprecated at ERROR level so calls fail to compile; the body throws
     * IllegalStateException.
     */
    override suspend fun sendMessage(
        channelId: String,
        content: String?,
        type: MessageType,
        mediaUrl: String?,
        replyToId: String?,
    ): Result<Unit> {
        error("ChatRepositoryImpl.sendMessage deleted — use SendPipeline.")
    }

    /**
     * Pending messages go through the same cache insert as server messages, so they appear in
     * observeMessages.
     */
    override fun insertPendingMessageToDb(message: Message) = cache.cacheMessage(message)

    override fun updateMessageStatus(messageId: String, status: String) {
        database.midedorDbQueries.updateMessageStatus(status, messageId)
    }

    override fun discardLocalMessage(messageId: String) {
        database.midedorDbQueries.deleteMessageById(messageId)
    }

    override suspend fun editMessage(
        channelId: String,
        messageId: String,
        content: String,
    ): Result<Unit> = runCatching {
        val dto = chatApi.editMessage(channelId, messageId, content)
        cache.cacheMessage(dto.toDomain())
    }

    override suspend fun deleteMessage(
        channelId: String,
        messageId: String,
    ): Result<Unit> = runCatching {
        chatApi.deleteMessage(channelId, messageId)
        // Soft-deletes locally only after the server call succeeds, stamping the client's current
        // time as an ISO-8601 string.
        database.midedorDbQueries.markMessageDeleted(
            deletedAt = kotlinx.datetime.Clock.System.now().toString(),
            id = messageId,
        )
    }

    override suspend fun pinMessage(channelId: String, messageId: String): Result<Unit> =
        runCatching {
            val dto = chatApi.pinMessage(channelId, messageId)
            cache.cacheMessage(dto.toDomain())
        }

    override suspend fun unpinMessage(channelId: String, messageId: String): Result<Unit> =
        runCatching {
            chatApi.unpinMessage(channelId, messageId)
            // Clears all pin fields; isPinned is stored as a Long, with 0L meaning not pinned.
            database.midedorDbQueries.updateMessagePinned(
                isPinned = 0L,
                pinnedById = null,
                pinnedAt = null,
                id = messageId,
            )
        }

    override suspend fun reactToMessage(messageId: String, emoji: String): Result<Unit> =
        runCatching {
            // Optimistic toggle: the cache changes first, and a failed server call reverts it and
            // rethrows, so runCatching returns the failure. A message missing from the cache fails
            // without any network call.
            val reactionState = cache.reactionState(messageId, emoji)
                ?: error("Message $messageId not found in cache")
            // Example: already reacted with the emoji, so it is removed locally, then on the
            // server; on a network error the reaction is added back.
            if (reactionState.alreadyReacted) {
                cache.updateCachedReaction(messageId, emoji, add = false)
                try {
                    chatApi.removeReaction(reactionState.channelId, messageId, emoji)
                } catch (e: Exception) {
                    cache.updateCachedReaction(messageId, emoji, add = true)
                    throw e
                }
            } else {
                cache.updateCachedReaction(messageId, emoji, add = true)
                try {
                    chatApi.addReaction(reactionState.channelId, messageId, emoji)
                } catch (e: Exception) {
                    cache.updateCachedReaction(messageId, emoji, add = false)
                    throw e
                }
            }
        }

    /**
     * Always removes, whether or not the user has reacted, using the same revert-on-failure
     * pattern.
     */
    override suspend fun unreactToMessage(messageId: String, emoji: String): Result<Unit> =
        runCatching {
            val reactionState = cache.reactionState(messageId, emoji)
                ?: error("Message $messageId not found in cache")
            cache.updateCachedReaction(messageId, emoji, add = false)
            try {
                chatApi.removeReaction(reactionState.channelId, messageId, emoji)
            } catch (e: Exception) {
                cache.updateCachedReaction(messageId, emoji, add = true)
                throw e
            }
        }

    override suspend fun forwardMessage(
        sourceChannelId: String,
        targetChannelId: String,
        messageId: String,
    ): Result<Unit> = runCatching {
        // The API takes the message id before the target channel, unlike this method's parameter
        // order.
        val dto = chatApi.forwardMessage(sourceChannelId, messageId, targetChannelId)
        cache.cacheMessage(dto.toDomain())
    }

    override suspend fun startTyping(channelId: String) {
        webSocketManager.startTyping(channelId)
    }

    override suspend fun stopTyping(channelId: String) {
        webSocketManager.stopTyping(channelId)
    }

    /**
     * Retries [block] on TransientServerException with exponential backoff.
     */
    private suspend fun <T> withTransientRetry(
        maxAttempts: Int = 3,
        initialDelayMs: Long = 300,
        block: suspend () -> T,
    ): T {
        // Trace with the defaults: attempt 1 fails transiently, wait 300 ms; attempt 2 fails, wait
        // 600 ms; the third attempt runs below, and its exception propagates. Any other exception
        // type propagates at once. With maxAttempts 1 the loop runs zero times and block is called
        // once.
        var delayMs = initialDelayMs
        repeat(maxAttempts - 1) {
            try {
                return block()
            } catch (e: TransientServerException) {
                delay(delayMs)
                delayMs *= 2
            }
        }
        return block()
    }

}
