/*
 * Turns one cursor row of the thirteen job columns into a caller-chosen type by reading columns 0
 * to 12 in order and passing them to the supplied mapper function.
 */
package app.cache.queries

import app.cash.sqldelight.db.SqlCursor

public class JobRowMapper<out T : Any>(
  private val mapper: (
    id: Long,
    type: String,
    payload: ByteArray,
    priority: Long,
    constraints_mask: Long,
    attempts: Long,
    max_attempts: Long,
    next_retry_at: Long,
    last_error: String?,
    created_at: Long,
    started_at: Long?,
    completed_at: Long?,
    idempotency_key: String?,
  ) -> T,
) : (SqlCursor) -> T {
  /**
   * The column order must match the SELECT lists in the job queries; `!!` throws on NULL in a
   * required column, while columns 8, 10, 11 and 12 pass through as nullable.
   */
  override fun invoke(cursor: SqlCursor): T = mapper(
    cursor.getLong(0)!!,
    cursor.getString(1)!!,
    cursor.getBytes(2)!!,
    cursor.getLong(3)!!,
    cursor.getLong(4)!!,
    cursor.getLong(5)!!,
    cursor.getLong(6)!!,
    cursor.getLong(7)!!,
    cursor.getString(8),
    cursor.getLong(9)!!,
    cursor.getLong(10),
    cursor.getLong(11),
    cursor.getString(12)
  )
}
