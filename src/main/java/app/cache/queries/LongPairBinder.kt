/*
 * Binds a nullable job id to slot 0 and a timestamp to slot 1 of a prepared statement when
 * invoked.
 */
package app.cache.queries

import app.cash.sqldelight.db.SqlPreparedStatement

public class LongPairBinder(
  private val jobId: Long?,
  private val timestamp: Long,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindLong(0, jobId)
    statement.bindLong(1, timestamp)
  }
}
