/*
 * Captures the values for a new job row and binds them to slots 0 through 7 of a prepared
 * statement when invoked.
 */
package app.cache.queries

import app.cash.sqldelight.db.SqlPreparedStatement

public class JobInsertBinder(
  private val type_: String,
  private val payload: ByteArray,
  private val priority: Long,
  private val constraints_mask: Long,
  private val attempts: Long,
  private val max_attempts: Long,
  private val next_retry_at: Long,
  private val idempotency_key: String?,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, type_)
    // The payload is bound as raw bytes, so its content is opaque to SQL.
    statement.bindBytes(1, payload)
    statement.bindLong(2, priority)
    statement.bindLong(3, constraints_mask)
    statement.bindLong(4, attempts)
    statement.bindLong(5, max_attempts)
    statement.bindLong(6, next_retry_at)
    // A null idempotency_key binds SQL NULL in this slot.
    statement.bindString(7, idempotency_key)
  }
}
