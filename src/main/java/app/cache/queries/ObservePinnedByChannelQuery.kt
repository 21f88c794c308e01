/*
 * Observes the pinned, undeleted messages of one channel. It listens on cached_messages through
 * the query's driver and, when run, selects the 29 message columns with the newest pin first.
 */
package app.cache.queries

import app.chat.media.LambdaDispatcher
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor

/**
 * The mapper is a MessageRowMapper, whose 29 column reads follow this SELECT list in the same
 * order.
 */
class ObservePinnedByChannelQuery(
    val queries: CacheQueries,
    val channelId: String,
    mapper: MessageRowMapper
) : Query<Any>(mapper) {
    /**
     * Registration is per table, so any change reported on cached_messages notifies the listener,
     * including changes in other channels.
     */
    override fun addListener(listener: Listener) {
        queries.driver.addListener("cached_messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
        queries.driver.removeListener("cached_messages", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
        // One parameter is declared, the channel id for channel_id = ?, and the binder is a
        // LambdaDispatcher built from code 12 and this query. Rows with a deleted_at value are
        // left out even when is_pinned is 1.
        return queries.driver.executeQuery(
            -1681719368,
            """
    |SELECT cached_messages.id, cached_messages.channel_id, cached_messages.sender_id, cached_messages.sender_name, cached_messages.sender_avatar_url, cached_messages.content, cached_messages.type, cached_messages.media_url, cached_messages.media_metadata, cached_messages.reply_to_id, cached_messages.reply_to_sender, cached_messages.reply_to_preview, cached_messages.reply_to_type, cached_messages.reply_to_media_url, cached_messages.tags, cached_messages.reactions, cached_messages.status, cached_messages.created_at, cached_messages.edited_at, cached_messages.is_deleted, cached_messages.cached_at, cached_messages.is_pinned, cached_messages.pinned_at, cached_messages.pinned_by_id, cached_messages.deleted_at, cached_messages.video_format, cached_messages.media_status, cached_messages.read_by_count, cached_messages.client_nonce FROM cached_messages
    |WHERE channel_id = ? AND is_pinned = 1 AND deleted_at IS NULL
    |ORDER BY pinned_at DESC
    """.trimMargin(),
            mapper,
            1,
            LambdaDispatcher(
                12,
                this@ObservePinnedByChannelQuery
            )
        )
    }

    override fun toString(): String = "LumenDb.sq:observePinnedByChannel"
}
