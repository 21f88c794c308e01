package app.cache.queries

import app.cash.sqldelight.db.SqlCursor

// Shared callback: depending on kind it either reports a changed table to
// the given emitter, reads the first column of a cursor, or wraps a Long.
public class TableListenerEmitter(private val kind: Int) : (Any?) -> Any {
  override fun invoke(value: Any?): Any = when (kind) {
    // Kinds 3, 4 and 23 read column 0 and throw if it is null.
    3, 4 -> (value as SqlCursor).getLong(0)!!
    6 -> SingleLongRow(value as Long?)
    23 -> (value as SqlCursor).getString(0)!!
    else -> {
      @Suppress("UNCHECKED_CAST")
      val emit = value as (String) -> Unit
      // Unlisted kinds fall through to cached_messages, so a new kind needs its own case here.
      emit(
        when (kind) {
          0, 1, 2 -> "jobs"
          5, 9, 10, 12, 19, 28 -> "cached_posts"
          7, 25 -> "auth_tokens"
          8, 13 -> "cached_channels"
          14, 18 -> "cached_profile"
          15, 21 -> "cached_permissions"
          20 -> "cached_media_blobs"
          else -> "cached_messages"
        }
      )
      Unit
    }
  }
}
