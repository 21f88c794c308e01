/*
 * Keeps a local SQLDelight copy of the channel list. cacheChannels replaces the stored set in one
 * transaction, and observeChannels streams the rows back as Channel objects through rowToChannel.
 * The remaining methods each change the cache with one query. Values are encoded on write
 * (booleans as 1L/0L, counts as Long, timestamps as text) and decoded in rowToChannel, so a change
 * to either side must be matched on the other.
 */
package com.midedor.shared.data.repository.chat

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.midedor.shared.db.Cached_channels
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.ChannelPermissions
import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Holds no state besides the database handle, and each method goes straight to the generated
 * queries.
 */
class ChannelCacheRepository(
    private val database: MidedorDatabase,
) {
    /**
     * A getter, so midedorDbQueries is read from the database on every access rather than stored
     * once.
     */
    private val queries get() = database.midedorDbQueries

    /**
     * The given list is the whole channel set (a full refresh): cached channels missing from it are
     * deleted. Timestamps are written as ISO-8601 text from Instant.toString(), and every row in one
     * call shares the same cachedAt. Booleans are stored as 1L/0L and the type as its lowercased
     * enum name.
     */
    fun cacheChannels(channels: List<Channel>, cachedAt: String = Clock.System.now().toString()) {
        // The delete and all inserts run in one transaction, so a failing insert rolls back the
        // delete as well.
        database.transaction {
            // An empty list drops every cached channel, instead of a NOT IN with no arguments.
            if (channels.isEmpty()) queries.clearAllChannels() else queries.deleteChannelsNotIn(channels.map { it.id })
            // When a channel has no lastMessage, all three last_message columns are written as
            // null, and rowToChannel then rebuilds no preview.
            channels.forEach { channel ->
                queries.insertChannel(
                    id = channel.id,
                    name = channel.name,
                    description = channel.description,
                    type = channel.type.name.lowercase(),
                    member_count = channel.memberCount.toLong(),
                    online_count = channel.onlineCount.toLong(),
                    unread_count = channel.unreadCount.toLong(),
                    last_message_preview = channel.lastMessage?.content,
                    last_message_sender = channel.lastMessage?.senderName,
                    last_message_at = channel.lastMessage?.createdAt?.toString(),
                    allow_text = if (channel.permissions.allowText) 1L else 0L,
                    allow_voice = if (channel.permissions.allowVoice) 1L else 0L,
                    allow_video = if (channel.permissions.allowVideo) 1L else 0L,
                    allow_reactions = if (channel.permissions.allowReactions) 1L else 0L,
                    can_send_text = if (channel.canSendText) 1L else 0L,
                    dm_counterparty_id = channel.dmCounterpartyId,
                    dm_counterparty_avatar_url = channel.dmCounterpartyAvatarUrl,
                    avatar_emoji = channel.avatarEmoji,
                    cached_at = cachedAt,
                )
            }
        }
    }

    /**
     * asFlow re-emits whenever the query's tables change. Each emission is read into a list on
     * Dispatchers.Default and then converted row by row.
     */
    fun observeChannels(): Flow<List<Channel>> =
        queries.observeChannels()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { rowToChannel(it) } }

    /**
     * Changes only the local row; which columns are reset is decided by the markChannelReadCache
     * query.
     */
    fun markChannelReadInCache(channelId: String) {
        queries.markChannelReadCache(channelId)
    }

    /**
     * Same query that cacheChannels uses when it is given an empty list.
     */
    fun clearChannels() {
        queries.clearAllChannels()
    }

    /**
     * Inverse of the cacheChannels encoding: any flag value other than 1L reads as false, and the
     * Long counts are narrowed with toInt().
     */
    fun rowToChannel(row: Cached_channels): Channel =
        Channel(
            id = row.id,
            name = row.name,
            description = row.description,
            type = ChannelType.fromString(row.type),
            memberCount = row.member_count.toInt(),
            onlineCount = row.online_count.toInt(),
            unreadCount = row.unread_count.toInt(),
            lastMessage = row.last_message_preview?.let {
                // Only the preview text, the sender name and the time are stored, so the rest is
                // fixed. For channel "c1" the id is "preview_c1", senderId is empty and the type
                // is always TEXT.
                Message(
                    id = "preview_${row.id}",
                    channelId = row.id,
                    senderId = "",
                    senderName = row.last_message_sender ?: "",
                    content = it,
                    type = MessageType.TEXT,
                    createdAt = row.last_message_at?.let { ts ->
                        try {
                            // Reads the ISO-8601 text that cacheChannels wrote with
                            // Instant.toString().
                            Instant.parse(ts)
                        } catch (e: Exception) {
                            // An unparseable timestamp, like a missing one, becomes DISTANT_PAST,
                            // so one bad row does not fail the whole flow.
                            Instant.DISTANT_PAST
                        }
                    } ?: Instant.DISTANT_PAST,
                )
            },
            permissions = ChannelPermissions(
                allowText = row.allow_text == 1L,
                allowVoice = row.allow_voice == 1L,
                allowVideo = row.allow_video == 1L,
                allowReactions = row.allow_reactions == 1L,
            ),
            canSendText = row.can_send_text == 1L,
            dmCounterpartyId = row.dm_counterparty_id,
            dmCounterpartyAvatarUrl = row.dm_counterparty_avatar_url,
            avatarEmoji = row.avatar_emoji,
        )
}
