/*
 * Maps chat messages to and from rows of the cached_messages table and applies small edits to
 * stored rows. insertMessage flattens a message into 29 column values, encoding media metadata and
 * reactions as JSON text, times as ISO strings and flags as 1 or 0; mapRowToMessage reverses this
 * and falls back to defaults when stored text fails to parse. updateReaction reads one row's
 * reaction JSON, changes it and writes it back, and deleteRecentMessage drops a pending copy of
 * the user's own message sent in the last 30 seconds. Every write runs raw SQL through the driver
 * and then notifies query listeners so observers reload.
 */
package app.cache

import app.cache.queries.CachedMessage
import app.cache.queries.MessageRowBinder
import app.cache.queries.MessageRowMapper
import app.cache.queries.SelectMatchingPendingTempId
import app.cache.queries.SelectMessageById
import app.cache.queries.StatusUpdateBinder
import app.cache.queries.TableListenerEmitter
import app.cache2.AppDatabase
import app.db.IdBinder
import app.main.AppUtils
import app.wire.dto.LinkPreviewDto
import app.wire.dto.MediaMetadataDto
import app.wire.dto.MessageReactionDto
import app.wire.dto.TranscriptionDto
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.domain.model.MediaStatus
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.ReplyInfo
import com.midedor.shared.domain.model.VideoFormat
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * currentUserId is a function read at each call, so ownership checks follow whoever is signed in
 * at that moment, and a null result means no user.
 */
internal class MessageCache(
    private val database: AppDatabase,
    private val json: Json,
    private val currentUserId: () -> String?
) {

    /**
     * Empty tags and empty reactions are stored as NULL rather than as empty text, and cached_at
     * is set to the time of this write, not taken from the message.
     */
    internal fun insertMessage(message: Message) {
        val queries = this.database.queries
        // INSERT OR REPLACE replaces a row that conflicts on a unique key instead of failing, so
        // reinserting a message updates it. The 29 column names, the 29 placeholders, the count
        // argument and the binder's argument order must all change together.
        queries.driver.execute(
            269442638,
            "INSERT OR REPLACE INTO cached_messages (\n    id, channel_id, sender_id, sender_name, sender_avatar_url,\n    content, type, media_url, media_metadata,\n    reply_to_id, reply_to_sender, reply_to_preview, reply_to_type, reply_to_media_url,\n    tags, reactions, status,\n    created_at, edited_at, is_deleted, cached_at,\n    is_pinned, pinned_at, pinned_by_id, deleted_at,\n    video_format, media_status, read_by_count, client_nonce\n) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            29,
            MessageRowBinder(
                message.id,
                message.channelId,
                message.senderId,
                message.senderName,
                message.senderAvatarUrl,
                message.content,
                message.type.name.lowercase(),
                AppUtils.rewriteMediaUrl(message.mediaUrl),
                message.mediaMetadata?.let { metadata ->
                    json.encodeToString(MediaMetadataDto.serializer(), MediaMetadataDto(
                        durationMs = metadata.durationMs,
                        waveform = metadata.waveform,
                        thumbnailUrl = metadata.thumbnailUrl,
                        width = metadata.width,
                        height = metadata.height,
                        fileSize = metadata.fileSize,
                        forwardedFrom = metadata.forwardedFrom,
                        originalMessageId = metadata.originalMessageId,
                        fileName = metadata.fileName,
                        mimeType = metadata.mimeType,
                        transcription = metadata.transcription?.let { TranscriptionDto(it) },
                        linkPreview = metadata.linkPreview?.let { lp -> LinkPreviewDto(lp.url, lp.title, lp.description, lp.image, lp.siteName, lp.domain) }
                    ))
                },
                message.replyTo?.messageId,
                message.replyTo?.senderName,
                message.replyTo?.contentPreview,
                message.replyTo?.type,
                AppUtils.rewriteMediaUrl(message.replyTo?.mediaUrl),
                message.tags.joinToString(",").ifEmpty { null },
                message.reactions.takeIf { it.isNotEmpty() }?.let { reactions ->
                    json.encodeToString(ListSerializer(MessageReactionDto.serializer()), reactions.map { MessageReactionDto(it.emoji, it.count, it.isReacted, it.users) })
                },
                message.status.name.lowercase(),
                message.createdAt.toString(),
                message.editedAt?.toString(),
                if (message.isDeleted) 1L else 0L,
                Clock.System.now().toString(),
                if (message.isPinned) 1L else 0L,
                message.pinnedAt?.toString(),
                message.pinnedById,
                message.deletedAt?.toString(),
                message.videoFormat.name.lowercase(),
                message.mediaStatus.name.lowercase(),
                message.readByCount.toLong(),
                message.clientNonce
            )
        )
        // Notifies listeners after the raw statement, because the generated query layer does not
        // otherwise learn that it ran.
        queries.notifyQueries(269442638, TableListenerEmitter(16))
    }

    /**
     * Toggles the current user's reaction on a cached message, and does nothing if the message is
     * not cached. Adding an emoji the user already reacted with changes nothing, and a new emoji
     * starts at count 1. Removing only acts when isReacted is true: count 3 becomes 2 with
     * isReacted false, while count 1 drops the entry.
     */
    internal fun updateReaction(messageId: String, emoji: String, add: Boolean) {
        val queries = this.database.queries
        val cached = SelectMessageById(queries, messageId, MessageRowMapper(1)).executeAsOneOrNull() as CachedMessage? ?: return
        // Unreadable stored JSON is treated as no reactions, so the next write replaces it with
        // the list built here.
        val reactions = if (cached.reactions != null) {
            try { json.decodeFromString(ListSerializer(MessageReactionDto.serializer()), cached.reactions).toMutableList() } catch (_: Exception) { mutableListOf() }
        } else mutableListOf()
        if (add) {
            val existing = reactions.indexOfFirst { it.emoji == emoji }
            if (existing >= 0) {
                if (!reactions[existing].isReacted) {
                    reactions[existing] = reactions[existing].copy(count = reactions[existing].count + 1, isReacted = true)
                }
            } else {
                reactions.add(MessageReactionDto(emoji, 1, true, emptyList()))
            }
        } else {
            val idx = reactions.indexOfFirst { it.emoji == emoji }
            if (idx >= 0 && reactions[idx].isReacted) {
                val newCount = reactions[idx].count - 1
                if (newCount <= 0) reactions.removeAt(idx) else reactions[idx] = reactions[idx].copy(count = newCount, isReacted = false)
            }
        }
        // An emptied list is written as NULL, matching how insertMessage stores a message without
        // reactions.
        val newJson = if (reactions.isNotEmpty()) json.encodeToString(ListSerializer(MessageReactionDto.serializer()), reactions) else null
        queries.driver.execute(-1732330804, "UPDATE cached_messages SET reactions = ? WHERE id = ?", 2, StatusUpdateBinder(newJson, cached.messageId, 1))
        queries.notifyQueries(-1732330804, TableListenerEmitter(22))
    }

    // Removes a recent cached message of the current user that matches the incoming one.
    internal fun deleteRecentMessage(incoming: Message) {
        // Without a signed-in user, or for a message from someone else, there is no pending copy
        // to remove.
        val selfId = currentUserId() ?: return
        if (incoming.senderId != selfId) return

        // The cutoff is the current time minus RECENCY_WINDOW, as an ISO string; at time T the
        // lookup receives T minus 30 seconds as its bound.
        val recencyCutoff = (Clock.System.now() - RECENCY_WINDOW).toString()
        val queries = this.database.queries
        // The lookup is given the channel, sender, lowercase type, content and cutoff.
        // executeAsOneOrNull returns null when nothing matches, which ends the method, and throws
        // if more than one row comes back.
        val tempId = SelectMatchingPendingTempId(
            queries, incoming.channelId, incoming.senderId, incoming.type.name.lowercase(), incoming.content, recencyCutoff,
            TableListenerEmitter(23)
        ).executeAsOneOrNull() as String? ?: return

        // The row is deleted by the id the lookup returned, not by the incoming message's id.
        queries.driver.execute(348563726, "DELETE FROM cached_messages WHERE id = ?", 1, IdBinder(tempId, 6))
        queries.notifyQueries(348563726, TableListenerEmitter(24))
    }

    private companion object {
        /**
         * Length of the window within which a pending copy can still be matched to its sent
         * message.
         */
        val RECENCY_WINDOW: Duration = 30.seconds
    }

    /**
     * Turns a cached row back into a Message. Malformed metadata becomes null and malformed
     * reactions an empty list. An unreadable createdAt becomes DISTANT_PAST, the earliest possible
     * instant, and other unreadable timestamps become null.
     */
    fun mapRowToMessage(row: app.cache.queries.CachedMessage): Message {
        val mediaMetadata = row.mediaMetadata?.let { raw ->
            try {
                json.decodeFromString(MediaMetadataDto.serializer(), raw).toDomain()
            } catch (_: Exception) { null }
        }

        val reactions = row.reactions?.let { raw ->
            try { json.decodeFromString(ListSerializer(MessageReactionDto.serializer()), raw).map { it.toDomain() } }
            catch (_: Exception) { emptyList() }
        } ?: emptyList()

        val originalMessageId = row.replyToId
        // A reply is rebuilt only when replyToId is set, and a missing sender name becomes an
        // empty string.
        val replyTo = originalMessageId?.let {
            ReplyInfo(
                messageId = it,
                senderName = row.replyToSender ?: "",
                contentPreview = row.replyToPreview,
                type = row.replyToType,
                mediaUrl = row.replyToMediaUrl
            )
        }

        // Splits the comma-joined text back into tags and drops empty pieces, so "a,,b" gives [a,
        // b] and NULL gives an empty list.
        val tags = row.tags?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()

        // A message counts as deleted if the flag is 1 or a deletedAt value is stored, and isOwn
        // is false when no user is signed in.
        return Message(
            id = row.messageId,
            channelId = row.channelId,
            senderId = row.senderId,
            senderName = row.senderName,
            senderAvatarUrl = row.senderAvatarUrl,
            content = row.content,
            type = MessageType.fromString(row.messageType),
            mediaUrl = row.mediaUrl,
            mediaMetadata = mediaMetadata,
            replyTo = replyTo,
            reactions = reactions,
            tags = tags,
            status = MessageStatus.fromString(row.status),
            createdAt = try { Instant.parse(row.createdAt) } catch (_: Exception) { Instant.DISTANT_PAST },
            editedAt = row.editedAt?.let { try { Instant.parse(it) } catch (_: Exception) { null } },
            deletedAt = row.deletedAt?.let { try { Instant.parse(it) } catch (_: Exception) { null } },
            readByCount = row.readByCount.toInt(),
            isDeleted = row.isDeleted == 1L || row.deletedAt != null,
            isOwn = currentUserId()?.let { it == row.senderId } ?: false,
            isPinned = row.isPinned == 1L,
            pinnedAt = row.pinnedAt?.let { try { Instant.parse(it) } catch (_: Exception) { null } },
            pinnedById = row.pinnedById,
            videoFormat = VideoFormat.fromString(row.videoFormat),
            mediaStatus = MediaStatus.fromString(row.mediaStatus),
            clientNonce = row.clientNonce
        )
    }
}
