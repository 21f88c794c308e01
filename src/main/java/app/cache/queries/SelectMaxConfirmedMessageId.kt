/*
 * Computes the largest numeric message id in one channel, ignoring temp_ ids, and re-runs when
 * cached_messages is notified.
 */
package app.cache.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.chat.media.LambdaDispatcher

class SelectMaxConfirmedMessageId(
  private val database: AuthViewModel,
  public val channelId: String,
  mapper: CallbackAdapter,
) : Query<Any>(mapper) {
  /**
   * The cast makes the comparison numeric, so ids 41 and 105 give 105 where a text MAX would give
   * 41. With no matching rows, MAX returns NULL.
   */
  override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
      database.driver.executeQuery(1477093131, """
      |SELECT MAX(CAST(id AS INTEGER)) AS maxId
      |FROM cached_messages
      |WHERE channel_id = ?
      |  AND id NOT LIKE 'temp_%'
      """.trimMargin(), mapper, 1, LambdaDispatcher(15, this)
      )

  override fun addListener(listener: Query.Listener) {
    database.driver.addListener(arrayOf("cached_messages"), listener)
  }

  override fun removeListener(listener: Query.Listener) {
    database.driver.removeListener(arrayOf("cached_messages"), listener)
  }

  override fun toString(): String = "RosalindDb.sq:selectMaxConfirmedMessageId"
}
