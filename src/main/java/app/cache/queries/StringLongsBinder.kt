/*
 * Binds a nullable type string to slot 0 and then a priority and a retry time to slots 1 and 2 of
 * a prepared statement when invoked.
 */
package app.cache.queries

import app.cash.sqldelight.db.SqlPreparedStatement

public class StringLongsBinder(
  private val typeToUpdate: String?,
  private val priority: Long,
  private val nextRetryAt: Long,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement) {
    // A null typeToUpdate binds SQL NULL in slot 0.
    statement.bindString(0, typeToUpdate)
    statement.bindLong(1, priority)
    statement.bindLong(2, nextRetryAt)
  }
}
