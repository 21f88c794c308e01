/*
 * Finds the newest pending row with a temp_ id for one channel, sender and type, and re-runs when
 * cached_messages is notified. Text rows must match on content, while other types match rows whose
 * created_at is at or after a bound time.
 */
package app.cache.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.chat.media.LambdaDispatcher

class SelectMatchingPendingTempId(
  private val database: AuthViewModel,
  public val channelId: String,
  public val senderId: String,
  public val type: String,
  public val content: String?,
  public val createdAt: String,
  mapper: TableListenerEmitter,
) : Query<Any>(mapper) {
  /**
   * The null identifier keeps this statement out of the driver's statement cache, because its SQL
   * text changes with content: IS when content is null, = otherwise. There are eight placeholders:
   * three filters, three in the text branch and two in the media branch.
   */
  override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
      database.driver.executeQuery(null, """
      |SELECT id FROM cached_messages
      |WHERE channel_id = ?
      |  AND sender_id = ?
      |  AND type = ?
      |  AND status = 'pending'
      |  AND id LIKE 'temp_%'
      |  AND (
      |    -- Text path: exact content match (NULL-safe)
      |    (? = 'text' AND (content IS ? OR content ${ if (content == null) "IS" else "=" } ?))
      |    OR
      |    -- Media path: any same-type pending row queued in the last 30 s
      |    (? != 'text' AND created_at >= ?)
      |  )
      |ORDER BY created_at DESC
      |LIMIT 1
      """.trimMargin(), mapper, 8, LambdaDispatcher(14, this)
      )

  override fun addListener(listener: Query.Listener) {
    database.driver.addListener(arrayOf("cached_messages"), listener)
  }

  override fun removeListener(listener: Query.Listener) {
    database.driver.removeListener(arrayOf("cached_messages"), listener)
  }

  override fun toString(): String = "RosalindDb.sq:selectMatchingPendingTempId"
}
