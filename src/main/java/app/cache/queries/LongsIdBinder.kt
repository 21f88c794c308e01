/*
 * Binds two longs to slots 0 and 1 and a string id to slot 2 of a prepared statement when invoked.
 */
package app.cache.queries

import app.cash.sqldelight.db.SqlPreparedStatement

public class LongsIdBinder(
  private val first: Long,
  private val second: Long,
  private val id: String,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindLong(0, first)
    statement.bindLong(1, second)
    statement.bindString(2, id)
  }
}
