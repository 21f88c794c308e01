/*
 * Captures one cached post row and binds its fourteen values, as strings and longs, to slots 0
 * through 13 of a prepared statement when invoked.
 */
package app.cache.queries

import app.cash.sqldelight.db.SqlPreparedStatement

public class CachedPostBinder(
  private val id: String,
  private val channel_id: String?,
  private val body: String,
  private val author_name: String,
  private val author_avatar: String?,
  private val title: String?,
  private val description: String?,
  private val created_at: Long,
  private val edited_at: Long,
  private val like_count: Long,
  private val reply_count: Long,
  private val is_pinned: Long,
  private val published_at: String,
  private val cached_at: String,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement) {
    statement.bindString(0, id)
    // The nullable fields are passed to bindString as they are, so a null value binds SQL NULL in
    // its slot.
    statement.bindString(1, channel_id)
    statement.bindString(2, body)
    statement.bindString(3, author_name)
    statement.bindString(4, author_avatar)
    statement.bindString(5, title)
    statement.bindString(6, description)
    // Slots 7 to 11 are bound as longs, including is_pinned, so the SQL must expect integer values
    // at those positions.
    statement.bindLong(7, created_at)
    statement.bindLong(8, edited_at)
    statement.bindLong(9, like_count)
    statement.bindLong(10, reply_count)
    statement.bindLong(11, is_pinned)
    statement.bindString(12, published_at)
    statement.bindString(13, cached_at)
  }
}
