/*
 * Runs SQL for the cached auth, profile, channel and message tables on a SqlDriver, with the
 * TransacterImpl base supplying driver and notifyQueries. Each write method executes one statement
 * and then notifies listeners, so Query objects reading the affected tables re-run. The read
 * methods return SQLDelight Query objects, which do not touch the database until a caller executes
 * or observes them. The select classes in this package take an instance as their database and use
 * its driver directly. Auth tokens live in a single row with id 1, which insertAuthTokens
 * overwrites and getAuthTokens reads.
 */
package app.cache.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver
import app.chat.media.LambdaDispatcher

class AuthViewModel(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Empties cached_channels, then emits that table name so queries registered on it refresh.
   */
  public fun clearChannels() {
    // The same identifier is passed to notifyQueries below, which ties the notification to this
    // statement.
    driver.execute(346004676, """DELETE FROM cached_channels""", 0)
    notifyQueries(346004676) { emit ->
      emit("cached_channels")
    }
  }

  /**
   * Reads only the row with id 1, the id insertAuthTokens always writes, so nothing comes back
   * until tokens have been inserted. The auth_tokens key makes the query re-run when that table is
   * notified.
   */
  public fun getAuthTokens(): Query<*> {
    return Query(1546814616, arrayOf("auth_tokens"), driver, "RosalindDb.sq", "getAuthTokens",
    """SELECT auth_tokens.id, auth_tokens.access_token, auth_tokens.refresh_token, auth_tokens.user_id, auth_tokens.user_name, auth_tokens.user_role, auth_tokens.verification_status, auth_tokens.updated_at FROM auth_tokens WHERE id = 1""",
    LambdaDispatcher(9, ReplyModeAction()))
  }

  /**
   * LIMIT 1 without ORDER BY returns one row, but which row is undefined if several exist; an
   * empty table yields no row.
   */
  public fun getCachedProfile(): Query<*> {
    return Query(1587040049, arrayOf("cached_profile"), driver, "RosalindDb.sq","getCachedProfile",
    """SELECT cached_profile.id, cached_profile.name, cached_profile.email, cached_profile.phone, cached_profile.avatar_url, cached_profile.status_text, cached_profile.role, cached_profile.verification_status, cached_profile.created_at, cached_profile.cached_at, cached_profile.feed_access, cached_profile.special_category_consent_at, cached_profile.can_dm_admin, cached_profile.can_dm_vera, cached_profile.screenshots_allowed FROM cached_profile LIMIT 1""",
    LambdaDispatcher(8, RootFrame()))
  }

  /**
   * Upserts one channel. INSERT OR REPLACE deletes any row the new one conflicts with and then
   * inserts, so a conflicting row is replaced whole rather than merged field by field.
   */
  public fun insertChannel(
    id: String,
    name: String,
    description: String?,
    type: String?,
    memberCount: Long,
    onlineCount: Long,
    unreadCount: Long,
    lastMessagePreview: String?,
    lastMessageSender: String?,
    lastMessageAt: String?,
    allowText: Long,
    allowVoice: Long,
    allowVideo: Long,
    allowReactions: Long,
    canSendText: Long,
    dmCounterpartyId: String?,
    dmCounterpartyAvatarUrl: String?,
    avatarEmoji: String?,
    cachedAt: String?,
  ) {
    // The nineteen placeholders are bound below with zero-based indices 0 to 18, in the column
    // order of the INSERT list. Adding a column means changing the SQL, the count and every index
    // after it.
    driver.execute(53467978, """
        |INSERT OR REPLACE INTO cached_channels (
        |    id, name, description, type, member_count, online_count, unread_count,
        |    last_message_preview, last_message_sender, last_message_at,
        |    allow_text, allow_voice, allow_video, allow_reactions, can_send_text,
        |    dm_counterparty_id, dm_counterparty_avatar_url, avatar_emoji, cached_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 19) {
      bindString(0, id)
      bindString(1, name)
      bindString(2, description)
      bindString(3, type)
      bindLong(4, memberCount)
      bindLong(5, onlineCount)
      bindLong(6, unreadCount)
      bindString(7, lastMessagePreview)
      bindString(8, lastMessageSender)
      bindString(9, lastMessageAt)
      bindLong(10, allowText)
      bindLong(11, allowVoice)
      bindLong(12, allowVideo)
      bindLong(13, allowReactions)
      bindLong(14, canSendText)
      bindString(15, dmCounterpartyId)
      bindString(16, dmCounterpartyAvatarUrl)
      bindString(17, avatarEmoji)
      bindString(18, cachedAt)
    }
    // The notification comes only after the write, so observers re-read rows that already hold the
    // new values.
    notifyQueries(53467978, TableListenerEmitter(8))
  }

  /**
   * Soft delete: the row stays, but is_deleted becomes 1, content is cleared and any pin is
   * removed, so readers still find the message id.
   */
  public fun markMessageDeleted(
    deletedAt: String?,
    id: String,
  ) {
    driver.execute(-1256122625, """UPDATE cached_messages SET deleted_at = ?, is_deleted = 1, content = NULL, is_pinned = 0 WHERE id = ?""",
        2) {
      bindString(0, deletedAt)
      bindString(1, id)
    }
    notifyQueries(-1256122625, TableListenerEmitter(26))
  }

  /**
   * Always writes id 1, so each call replaces the stored tokens instead of adding a row; userRole
   * and verificationStatus may be null.
   */
  public fun insertAuthTokens(
    accessToken: String,
    refreshToken: String,
    userId: String,
    userName: String,
    userRole: String?,
    verificationStatus: String?,
    updatedAt: String,
  ) {
    driver.execute(-837803137, """
        |INSERT OR REPLACE INTO auth_tokens (
        |    id, access_token, refresh_token, user_id, user_name, user_role,
        |    verification_status, updated_at
        |) VALUES (1, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
      bindString(0, accessToken)
      bindString(1, refreshToken)
      bindString(2, userId)
      bindString(3, userName)
      bindString(4, userRole)
      bindString(5, verificationStatus)
      bindString(6, updatedAt)
    }
    notifyQueries(-837803137, TableListenerEmitter(7))
  }

  /**
   * The four placeholders are filled by the binder passed as the last argument, so the count of 4
   * must match what that binder binds.
   */
  public fun setMessagePinned(id: String) {
    driver.execute(601018294, """UPDATE cached_messages SET is_pinned = ?, pinned_at = ?, pinned_by_id = ? WHERE id = ?""",
        4, ConsultationRequestDto(id))
    notifyQueries(601018294, TableListenerEmitter(27))
  }
}
