/*
 * Caches chat messages in a local SQLDelight database and turns stored rows back into domain
 * `Message` objects. `cacheMessage` flattens a message into columns: enums become lowercase names,
 * instants become ISO strings, booleans become 0/1, tags become comma-joined text, and media
 * metadata and reactions become JSON. `rowToMessage` reverses this and falls back to defaults when
 * a stored value does not parse. Reaction edits read a row, change its decoded reaction list and
 * write it back. Optimistic entries are removed by client nonce or by content match, and
 * `confirmOptimistic` runs both removals and the insert in one transaction.
 */
package com.midedor.shared.data.repository.chat

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.db.Cached_messages
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.domain.model.MediaStatus
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.ReplyInfo
import com.midedor.shared.domain.model.VideoFormat
import com.midedor.shared.wire.dto.LinkPreviewDto
import com.midedor.shared.wire.dto.MediaMetadataDto
import com.midedor.shared.wire.dto.MessageReactionDto
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * SQLDelight-cache сообщений +  row-level логика (`rowToMessage`).
 *
 * Pure DB-driven, без сетевых вызовов и без shared mutable state.
 *
 * `currentUserIdProvider` — лямбда для расчёта `isMine` в [rowToMessage]
 * (текущий userId может быть неизвестен — nullable).
 */
class ChatCacheRepository(
    private val database: MidedorDatabase,
    private val json: Json,
    private val currentUserIdProvider: () -> String?,
) {

    /**
     * Empty tags and an empty reaction list are stored as NULL rather than empty text, and
     * `rowToMessage` maps NULL back to empty lists. `cached_at` is stamped with the current time
     * on every write, so re-caching a message refreshes it.
     */
    fun cacheMessage(message: Message) {
        database.midedorDbQueries.insertMessage(
            id = message.id,
            channel_id = message.channelId,
            sender_id = message.senderId,
            sender_name = message.senderName,
            sender_avatar_url = message.senderAvatarUrl,
            content = message.content,
            type = message.type.name.lowercase(),
            media_url = message.mediaUrl,
            media_metadata = message.mediaMetadata?.let { md ->
                json.encodeToString(MediaMetadataDto.serializer(), md.let {
                    // The domain metadata is copied field by field into the wire DTO before
                    // encoding. The transcription text is wrapped in `TranscriptionDto`, and the
                    // link preview is passed positionally, so the argument order must match
                    // `LinkPreviewDto`'s constructor.
                    com.midedor.shared.wire.dto.MediaMetadataDto(
                        durationMs = it.durationMs,
                        waveform = it.waveform,
                        thumbnailUrl = it.thumbnailUrl,
                        width = it.width,
                        height = it.height,
                        fileSize = it.fileSize,
                        forwardedFrom = it.forwardedFrom,
                        originalMessageId = it.originalMessageId,
                        fileName = it.fileName,
                        mimeType = it.mimeType,
                        transcription = it.transcription?.let { t ->
                            com.midedor.shared.wire.dto.TranscriptionDto(text = t)
                        },
                        linkPreview = it.linkPreview?.let { lp ->
                            LinkPreviewDto(lp.url, lp.title, lp.description, lp.image, lp.siteName, lp.domain)
                        },
                    )
                })
            },
            reply_to_id = message.replyTo?.messageId,
            reply_to_sender = message.replyTo?.senderName,
            reply_to_preview = message.replyTo?.contentPreview,
            reply_to_type = message.replyTo?.type,
            reply_to_media_url = message.replyTo?.mediaUrl,
            tags = message.tags.joinToString(",").ifEmpty { null },
            reactions = if (message.reactions.isEmpty()) null else json.encodeToString(
                ListSerializer(MessageReactionDto.serializer()),
                message.reactions.map { r ->
                    MessageReactionDto(emoji = r.emoji, count = r.count, isReacted = r.isReacted, users = r.users)
                },
            ),
            status = message.status.name.lowercase(),
            created_at = message.createdAt.toString(),
            edited_at = message.editedAt?.toString(),
            is_deleted = if (message.isDeleted) 1L else 0L,
            cached_at = Clock.System.now().toString(),
            is_pinned = if (message.isPinned) 1L else 0L,
            pinned_at = message.pinnedAt?.toString(),
            pinned_by_id = message.pinnedById,
            deleted_at = message.deletedAt?.toString(),
            video_format = message.videoFormat.name.lowercase(),
            media_status = message.mediaStatus.name.lowercase(),
            read_by_count = message.readByCount.toLong(),
            client_nonce = message.clientNonce,
        )
    }

    /**
     * Each message is inserted by its own call with no transaction here. If one insert throws, the
     * messages written before it stay in the cache.
     */
    fun cachePage(messages: List<Message>) {
        messages.forEach { cacheMessage(it) }
    }

    /**
     * Локально поправить список реакций в cache после add/remove: читаем существующую
     * строку из DB, мутируем список, пишем обратно.
     */
    fun updateCachedReaction(messageId: String, emoji: String, add: Boolean, userId: String? = null) {
        // If the message is not cached, there is nothing to adjust and the call returns without
        // writing.
        val row = database.midedorDbQueries.selectMessageById(messageId).executeAsOneOrNull() ?: return
        // A stored value that fails to decode is treated as an empty list, so the write-back below
        // replaces it with only the edited reaction.
        val existing: MutableList<MessageReactionDto> = row.reactions?.let { stored ->
            try {
                json.decodeFromString(ListSerializer(MessageReactionDto.serializer()), stored).toMutableList()
            } catch (_: Exception) {
                mutableListOf()
            }
        } ?: mutableListOf()
        // `idx` is -1 when no entry has this emoji, and `getOrNull(-1)` below then yields null.
        val idx = existing.indexOfFirst { it.emoji == emoji }
        // A reaction of a user other than the current one (null userId: the current user's own).
        val otherUserId = userId?.takeIf { it != currentUserIdProvider() }
        // For example, take 👍 with count 2, users [a], and user b adding: it becomes count 3,
        // users [a, b]. If b is already listed, the add is ignored, so a repeated event does not
        // double-count. A new emoji from another user starts at count 1 with `isReacted` left at
        // its default.
        if (otherUserId != null) {
            // Another member's reaction moves the count and user list; the viewer's isReacted stays.
            val r = existing.getOrNull(idx)
            if (r == null) {
                if (add) existing.add(MessageReactionDto(emoji = emoji, count = 1, users = listOf(otherUserId)))
            } else if (!add || otherUserId !in r.users) {
                val updated = r.copy(count = r.count + if (add) 1 else -1, users = if (add) r.users + otherUserId else r.users - otherUserId)
                // An entry whose count falls to zero or below is removed rather than kept with a
                // non-positive count.
                if (updated.count <= 0) existing.removeAt(idx) else existing[idx] = updated
            }
        } else if (add) {
            // The viewer's own add only counts when `isReacted` is still false, so a repeated add
            // is a no-op. For example, count 2 and not reacted becomes count 3 and reacted.
            if (idx >= 0) {
                if (!existing[idx].isReacted) {
                    existing[idx] = existing[idx].copy(count = existing[idx].count + 1, isReacted = true)
                }
            } else {
                existing.add(MessageReactionDto(emoji = emoji, count = 1, isReacted = true))
            }
        } else {
            // The viewer's own remove only applies when they had reacted. For example, count 1 and
            // reacted drops to 0, and the entry is removed.
            if (idx >= 0 && existing[idx].isReacted) {
                val updated = existing[idx].copy(count = existing[idx].count - 1, isReacted = false)
                if (updated.count <= 0) existing.removeAt(idx) else existing[idx] = updated
            }
        }
        // An empty list is written as NULL, matching how `cacheMessage` stores messages without
        // reactions.
        val newJson = if (existing.isEmpty()) null else json.encodeToString(
            ListSerializer(MessageReactionDto.serializer()),
            existing,
        )
        database.midedorDbQueries.updateMessageReactions(newJson, row.id)
    }

    /**
     * Возвращает `(channelId, alreadyReacted)` для уже-известной строки в cache или `null`,
     * если такой строки в cache нет.
     */
    fun reactionState(messageId: String, emoji: String): ReactionState? {
        val row = database.midedorDbQueries.selectMessageById(messageId).executeAsOneOrNull() ?: return null
        // Missing or undecodable reactions report `alreadyReacted = false`, and a row is still
        // found, so the caller gets a state rather than null.
        val alreadyReacted = row.reactions?.let { stored ->
            try {
                json.decodeFromString(ListSerializer(MessageReactionDto.serializer()), stored)
                    .any { it.emoji == emoji && it.isReacted }
            } catch (_: Exception) {
                false
            }
        } ?: false
        return ReactionState(channelId = row.channel_id, alreadyReacted = alreadyReacted)
    }

    /**
     * Снести локальные pending-оптимистики с заданным `clientNonce`; пустой nonce игнорируется.
     */
    fun dropPendingTempByClientNonce(clientNonce: String) {
        // A blank nonce returns early, so a missing nonce cannot be used to match entries.
        if (clientNonce.isBlank()) return
        database.midedorDbQueries.dropPendingTempByClientNonce(clientNonce)
    }

    /**
     * Снести локальный оптимистик, если пришло сообщение от самого себя: сравнение идёт по
     * `(channelId, senderId, type, content)` в рамках окна 30 сек.
     */
    fun dropMatchingOptimistic(incoming: Message) {
        // With no known current user, or a message sent by someone else, there is no own
        // optimistic entry to remove.
        val myId = currentUserIdProvider() ?: return
        if (incoming.senderId != myId) return
        // The cutoff is an ISO-8601 UTC string, compared by the query against stored timestamps.
        // For example, now 12:00:40 gives a cutoff of 12:00:10.
        val cutoff = Clock.System.now().minus(30.seconds).toString()
        // `executeAsOneOrNull` throws if the query returns more than one row, and at most one
        // temporary entry is deleted per call.
        val tempId = database.midedorDbQueries.selectMatchingPendingTempId(
            channelId = incoming.channelId,
            senderId = incoming.senderId,
            type = incoming.type.name.lowercase(),
            content = incoming.content,
            recencyCutoff = cutoff,
        ).executeAsOneOrNull() ?: return
        database.midedorDbQueries.deleteMessageById(tempId)
    }

    /**
     * В одной транзакции: снести локальный оптимистик по `clientNonce` (если задан), затем
     * по content-match, и записать confirmed-Message в кэш.
     */
    fun confirmOptimistic(confirmed: Message, byClientNonce: String? = null) {
        // The transaction makes the removals and the insert apply together or not at all. The
        // removals run first, so the content-match lookup runs before the confirmed row exists.
        database.transaction {
            // A null or blank nonce skips the nonce-based removal, and the content match still
            // runs.
            if (!byClientNonce.isNullOrBlank()) dropPendingTempByClientNonce(byClientNonce)
            dropMatchingOptimistic(confirmed)
            cacheMessage(confirmed)
        }
    }

    /**
     * Rows are mapped through `rowToMessage`, so `isMine` reflects the current user at read time,
     * not at cache time.
     */
    fun getCachedMessages(channelId: String, limit: Int): List<Message> =
        database.midedorDbQueries.selectMessagesByChannel(channelId, limit.toLong())
            .executeAsList()
            .map { rowToMessage(it) }

    /**
     * The query receives both `radius` and `radius - 1`; for example, radius 20 passes 20 and 19.
     */
    fun messagesAround(channelId: String, targetId: String, radius: Int): List<Message> =
        database.midedorDbQueries
            .selectMessagesAroundId(channelId, targetId, radius = radius.toLong(), radiusMinusOne = (radius - 1).toLong())
            .executeAsList()
            .map { rowToMessage(it) }

    /** Reactive-фид сырых строк сообщений канала. */
    fun observeMessageRows(channelId: String): Flow<List<Cached_messages>> =
        database.midedorDbQueries.observeMessagesByChannel(channelId)
            .asFlow()
            .mapToList(Dispatchers.Default)

    /** Reactive-фид сырых строк закреплённых сообщений канала. */
    fun observePinnedRows(channelId: String): Flow<List<Cached_messages>> =
        database.midedorDbQueries.observePinnedByChannel(channelId)
            .asFlow()
            .mapToList(Dispatchers.Default)

    /**
     * Each parse failure falls back instead of throwing: metadata becomes null, reactions become
     * empty, `createdAt` becomes `DISTANT_PAST`, and the optional instants become null. `isMine`
     * is false when the current user is unknown.
     */
    fun rowToMessage(row: Cached_messages): Message = Message(
        id = row.id,
        channelId = row.channel_id,
        senderId = row.sender_id,
        senderName = row.sender_name,
        senderAvatarUrl = row.sender_avatar_url,
        content = row.content,
        type = MessageType.fromString(row.type),
        mediaUrl = row.media_url,
        mediaMetadata = row.media_metadata?.let { stored ->
            try {
                json.decodeFromString(MediaMetadataDto.serializer(), stored).toDomain()
            } catch (_: Exception) {
                null
            }
        },
        replyTo = row.reply_to_id?.let {
            // A reply with no stored sender name gets an empty string, since only the reply id
            // decides whether `replyTo` exists.
            ReplyInfo(
                messageId = it,
                senderName = row.reply_to_sender ?: "",
                contentPreview = row.reply_to_preview,
                type = row.reply_to_type,
                mediaUrl = row.reply_to_media_url,
            )
        },
        reactions = row.reactions?.let { stored ->
            try {
                json.decodeFromString(ListSerializer(MessageReactionDto.serializer()), stored)
                    .map { it.toDomain() }
            } catch (_: Exception) {
                emptyList()
            }
        } ?: emptyList(),
        tags = row.tags?.split(",")?.filter { it.isNotEmpty() } ?: emptyList(),
        status = MessageStatus.fromString(row.status),
        createdAt = try { Instant.parse(row.created_at) } catch (_: Exception) { Instant.DISTANT_PAST },
        editedAt = row.edited_at?.let { try { Instant.parse(it) } catch (_: Exception) { null } },
        deletedAt = row.deleted_at?.let { try { Instant.parse(it) } catch (_: Exception) { null } },
        readByCount = row.read_by_count.toInt(),
        // Удалённым считаем и при `is_deleted=1`, и при наличии `deleted_at`.
        isDeleted = row.is_deleted == 1L || row.deleted_at != null,
        isMine = currentUserIdProvider()?.let { row.sender_id == it } == true,
        isPinned = row.is_pinned == 1L,
        pinnedAt = row.pinned_at?.let { try { Instant.parse(it) } catch (_: Exception) { null } },
        pinnedById = row.pinned_by_id,
        videoFormat = VideoFormat.fromString(row.video_format),
        mediaStatus = MediaStatus.fromString(row.media_status),
        clientNonce = row.client_nonce,
    )

    /**
     * The result of `reactionState`: the cached message's channel, and whether the viewer has
     * already reacted with the given emoji.
     */
    data class ReactionState(val channelId: String, val alreadyReacted: Boolean)
}
