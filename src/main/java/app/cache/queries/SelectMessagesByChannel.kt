/*
 * Loads up to a given number of messages from one channel, newest first, and keeps listeners on
 * cached_messages.
 */
package app.cache.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.chat.media.LambdaDispatcher

class SelectMessagesByChannel(
  private val database: AuthViewModel,
  public val channelId: String,
  public val limit: Long,
  mapper: MessageRowMapper,
) : Query<Any>(mapper) {
  /**
   * trimMargin strips the | margin from the WHERE, ORDER BY and LIMIT lines; the first line has no
   * margin and stays as it is. The two placeholders are the channel id, then the limit, and in
   * SQLite a negative limit means no limit. created_at sorts as text, so the order is
   * chronological only if every value uses one sortable format. With a limit of 50 and 200 rows,
   * the 50 latest come back newest first, so an oldest-first display must reverse them.
   */
  override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
      database.driver.executeQuery(1174866532, """SELECT cached_messages.id, cached_messages.channel_id, cached_messages.sender_id, cached_messages.sender_name, cached_messages.sender_avatar_url, cached_messages.content, cached_messages.type, cached_messages.media_url, cached_messages.media_metadata, cached_messages.reply_to_id, cached_messages.reply_to_sender, cached_messages.reply_to_preview, cached_messages.reply_to_type, cached_messages.reply_to_media_url, cached_messages.tags, cached_messages.reactions, cached_messages.status, cached_messages.created_at, cached_messages.edited_at, cached_messages.is_deleted, cached_messages.cached_at, cached_messages.is_pinned, cached_messages.pinned_at, cached_messages.pinned_by_id, cached_messages.deleted_at, cached_messages.video_format, cached_messages.media_status, cached_messages.read_by_count, cached_messages.client_nonce FROM cached_messages
      |WHERE channel_id = ?
      |ORDER BY created_at DESC
      |LIMIT ?""".trimMargin(), mapper, 2, LambdaDispatcher(17, this)
      )

  override fun addListener(listener: Query.Listener) {
    database.driver.addListener(arrayOf("cached_messages"), listener)
  }

  override fun removeListener(listener: Query.Listener) {
    database.driver.removeListener(arrayOf("cached_messages"), listener)
  }

  override fun toString(): String = "RosalindDb.sq:selectMessagesByChannel"
}
