/*
 * Defines the app's SQLite schema through SQLDelight and binds it to the generated query classes.
 * MidedorDatabaseImpl hands one SqlDriver to a transacter and to two query objects. Its nested
 * Schema gives the database at version 16 in two ways. create builds every table and index in its
 * latest shape on an empty database, while migrate walks an older database forward one numbered
 * step at a time, pausing at each AfterVersion callback so the callback sees the schema at the
 * version it named. Installed databases only ever get the steps and new ones only get create, so a
 * change to one path needs a matching change in the other.
 */
package com.midedor.shared.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.midedor.shared.db.JobsQueries
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.db.MidedorDbQueries

internal class MidedorDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), MidedorDatabase {
  /**
   * Both query objects get the same driver as TransacterImpl, so their statements run on the
   * driver that this object's transactions use.
   */
  public override val jobsQueries: JobsQueries = JobsQueries(driver)

  public override val midedorDbQueries: MidedorDbQueries = MidedorDbQueries(driver)

  /**
   * Any table or column added to create also needs a new step in migrateInternal and a higher
   * version, because an existing database never runs create again.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Each statement passes a null identifier, so the driver does not cache it, and 0 bound
      // parameters, since the SQL is fixed text.
      driver.execute(null, """
          |CREATE TABLE cached_posts (
          |    id TEXT PRIMARY KEY,
          |    title TEXT,
          |    body TEXT NOT NULL,
          |    author_name TEXT NOT NULL,
          |    author_role TEXT,
          |    author_avatar_url TEXT,
          |    media_urls TEXT,
          |    pinned INTEGER NOT NULL DEFAULT 0,
          |    is_methodology_block INTEGER NOT NULL DEFAULT 0,
          |    likes_count INTEGER NOT NULL DEFAULT 0,
          |    comments_count INTEGER NOT NULL DEFAULT 0,
          |    is_liked INTEGER NOT NULL DEFAULT 0,
          |    published_at TEXT NOT NULL,
          |    cached_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Flags such as is_deleted and is_pinned are INTEGER 0/1 columns defaulting to 0, and type,
      // status and media_status take text defaults when an insert leaves them out.
      driver.execute(null, """
          |CREATE TABLE cached_messages (
          |    id TEXT PRIMARY KEY,
          |    channel_id TEXT NOT NULL,
          |    sender_id TEXT NOT NULL,
          |    sender_name TEXT NOT NULL,
          |    sender_avatar_url TEXT,
          |    content TEXT,
          |    type TEXT NOT NULL DEFAULT 'text',
          |    media_url TEXT,
          |    media_metadata TEXT,
          |    reply_to_id TEXT,
          |    reply_to_sender TEXT,
          |    reply_to_preview TEXT,
          |    reply_to_type TEXT,
          |    reply_to_media_url TEXT,
          |    tags TEXT,
          |    reactions TEXT,
          |    status TEXT NOT NULL DEFAULT 'sent',
          |    created_at TEXT NOT NULL,
          |    edited_at TEXT,
          |    is_deleted INTEGER NOT NULL DEFAULT 0,
          |    cached_at TEXT NOT NULL,
          |    is_pinned INTEGER NOT NULL DEFAULT 0,
          |    pinned_at TEXT,
          |    pinned_by_id TEXT,
          |    deleted_at TEXT,
          |    video_format TEXT,
          |    media_status TEXT DEFAULT 'ready',
          |    read_by_count INTEGER NOT NULL DEFAULT 0,
          |    -- Server-echoed clientNonce. Persisted so that after cold-start the WS
          |    -- broadcast from a JobRunner-driven re-upload can swap the optimistic
          |    -- bubble by nonce instead of falling through to fragile content/recency
          |    -- heuristics. Null on legacy rows and on foreign messages.
          |    client_nonce TEXT
          |)
          """.trimMargin(), 0)
      // AUTOINCREMENT stops SQLite from reusing the ids of deleted jobs. A second row with the
      // same non-null idempotency_key violates the UNIQUE constraint, while any number of rows may
      // have a NULL key. Times here are INTEGER columns, unlike the TEXT timestamps of the cached
      // tables.
      driver.execute(null, """
          |CREATE TABLE jobs (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    type TEXT NOT NULL,
          |    payload BLOB NOT NULL,
          |    priority INTEGER NOT NULL DEFAULT 10,
          |    constraints_mask INTEGER NOT NULL DEFAULT 0,
          |    attempts INTEGER NOT NULL DEFAULT 0,
          |    max_attempts INTEGER NOT NULL DEFAULT 10,
          |    next_retry_at INTEGER NOT NULL,
          |    last_error TEXT,
          |    created_at INTEGER NOT NULL,
          |    started_at INTEGER,
          |    completed_at INTEGER,
          |    idempotency_key TEXT UNIQUE
          |)
          """.trimMargin(), 0)
      // id defaults to 1, so every insert that omits it targets the same primary key.
      driver.execute(null, """
          |CREATE TABLE auth_tokens (
          |    id INTEGER PRIMARY KEY DEFAULT 1,
          |    access_token TEXT NOT NULL,
          |    refresh_token TEXT NOT NULL,
          |    user_id TEXT NOT NULL,
          |    user_name TEXT NOT NULL,
          |    user_role TEXT NOT NULL,
          |    verification_status TEXT NOT NULL DEFAULT 'pending',
          |    updated_at TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE cached_profile (
          |    id TEXT PRIMARY KEY NOT NULL,
          |    name TEXT NOT NULL,
          |    email TEXT,
          |    phone TEXT,
          |    avatar_url TEXT,
          |    status_text TEXT,
          |    role TEXT NOT NULL,
          |    verification_status TEXT NOT NULL,
          |    created_at TEXT,
          |    cached_at TEXT NOT NULL,
          |    feed_access INTEGER NOT NULL DEFAULT 1,
          |    special_category_consent_at TEXT
          |)
          """.trimMargin(), 0)
      // Permission flags default to 1 and counts to 0 when an insert omits them.
      driver.execute(null, """
          |CREATE TABLE cached_channels (
          |    id                         TEXT PRIMARY KEY NOT NULL,
          |    name                       TEXT NOT NULL,
          |    description                TEXT,
          |    type                       TEXT NOT NULL,
          |    member_count               INTEGER NOT NULL DEFAULT 0,
          |    online_count               INTEGER NOT NULL DEFAULT 0,
          |    unread_count               INTEGER NOT NULL DEFAULT 0,
          |    last_message_preview       TEXT,
          |    last_message_sender        TEXT,
          |    last_message_at            TEXT,
          |    allow_text                 INTEGER NOT NULL DEFAULT 1,
          |    allow_voice                INTEGER NOT NULL DEFAULT 1,
          |    allow_video                INTEGER NOT NULL DEFAULT 1,
          |    allow_reactions            INTEGER NOT NULL DEFAULT 1,
          |    can_send_text              INTEGER NOT NULL DEFAULT 1,
          |    dm_counterparty_id         TEXT,
          |    dm_counterparty_avatar_url TEXT,
          |    avatar_emoji               TEXT,
          |    cached_at                  TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // The composite key holds one cached can_send_text value per channel and user pair.
      driver.execute(null, """
          |CREATE TABLE cached_permissions (
          |    channel_id     TEXT NOT NULL,
          |    user_id        TEXT NOT NULL,
          |    can_send_text  INTEGER NOT NULL,
          |    cached_at      TEXT NOT NULL,
          |    PRIMARY KEY (channel_id, user_id)
          |)
          """.trimMargin(), 0)
      // Rows are keyed by stable_key rather than message_id, so one message can own several blobs.
      // status starts as 'absent' when it is not given.
      driver.execute(null, """
          |CREATE TABLE cached_media_blobs (
          |    stable_key       TEXT PRIMARY KEY NOT NULL,
          |    message_id       TEXT NOT NULL,
          |    blob_type        TEXT NOT NULL,
          |    remote_url       TEXT NOT NULL,
          |    local_path       TEXT,
          |    file_size_bytes  INTEGER NOT NULL DEFAULT 0,
          |    status           TEXT NOT NULL DEFAULT 'absent',
          |    downloaded_at    TEXT,
          |    last_access_at   TEXT,
          |    cached_at        TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Both job indexes are partial: only rows with completed_at NULL are indexed, so finished
      // jobs add no entries, and SQLite uses them only for queries whose WHERE clause implies
      // completed_at IS NULL.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS jobs_next_retry_idx ON jobs(next_retry_at) WHERE completed_at IS NULL", 0)
      // Column order lets a scan go by priority first, then by next_retry_at within one priority.
      driver.execute(null, "CREATE INDEX IF NOT EXISTS jobs_priority_idx ON jobs(priority, next_retry_at) WHERE completed_at IS NULL", 0)
      // Keying on channel_id and then created_at descending lets one channel's messages be read
      // newest first straight from the index.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS idx_cached_messages_channel_created
          |  ON cached_messages(channel_id, created_at DESC)
          """.trimMargin(), 0)
      // Finds all blobs of one message, since message_id is not the primary key.
      driver.execute(null, "CREATE INDEX idx_media_blobs_message ON cached_media_blobs(message_id)", 0)
      // Only blobs with status 'ready' enter this index, ordered by last_access_at with the oldest
      // access first.
      driver.execute(null, "CREATE INDEX idx_media_blobs_lru ON cached_media_blobs(last_access_at) WHERE status = 'ready'", 0)
      return QueryResult.Unit
    }

    // Runs the numbered upgrade steps. The block guarded by N turns version N into N+1 and runs
    // only when oldVersion <= N < newVersion. Blocks run in ascending order, so each step builds
    // on the ones before it. Example: oldVersion 3 and newVersion 16 run steps 3 through 15, and
    // oldVersion 16 runs none.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, "ALTER TABLE cached_posts ADD COLUMN author_role TEXT", 0)
      }
      // This profile table lacks feed_access and special_category_consent_at. Steps 8 and 12 add
      // them in that order, ending with the same columns that create makes.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """
            |CREATE TABLE cached_profile (
            |    id TEXT PRIMARY KEY NOT NULL,
            |    name TEXT NOT NULL,
            |    email TEXT,
            |    phone TEXT,
            |    avatar_url TEXT,
            |    status_text TEXT,
            |    role TEXT NOT NULL,
            |    verification_status TEXT NOT NULL,
            |    created_at TEXT,
            |    cached_at TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 3 && newVersion > 3) {
        // SQLite lets ADD COLUMN declare NOT NULL only with a non-null default, and existing rows
        // take 0.
        driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN is_pinned INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN pinned_at TEXT", 0)
        driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN pinned_by_id TEXT", 0)
        driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN deleted_at TEXT", 0)
      }
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN reply_to_type TEXT", 0)
        driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN reply_to_media_url TEXT", 0)
      }
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN video_format TEXT", 0)
      }
      if (oldVersion <= 6 && newVersion > 6) {
        // Empties cached_messages but keeps the table, so no cached message survives this step.
        driver.execute(null, "DELETE FROM cached_messages", 0)
      }
      // Same jobs table and partial indexes as in create.
      if (oldVersion <= 7 && newVersion > 7) {
        driver.execute(null, """
            |CREATE TABLE jobs (
            |    id INTEGER PRIMARY KEY AUTOINCREMENT,
            |    type TEXT NOT NULL,
            |    payload BLOB NOT NULL,
            |    priority INTEGER NOT NULL DEFAULT 10,
            |    constraints_mask INTEGER NOT NULL DEFAULT 0,
            |    attempts INTEGER NOT NULL DEFAULT 0,
            |    max_attempts INTEGER NOT NULL DEFAULT 10,
            |    next_retry_at INTEGER NOT NULL,
            |    last_error TEXT,
            |    created_at INTEGER NOT NULL,
            |    started_at INTEGER,
            |    completed_at INTEGER,
            |    idempotency_key TEXT UNIQUE
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX jobs_next_retry_idx ON jobs(next_retry_at) WHERE completed_at IS NULL", 0)
        driver.execute(null, "CREATE INDEX jobs_priority_idx ON jobs(priority, next_retry_at) WHERE completed_at IS NULL", 0)
      }
      if (oldVersion <= 8 && newVersion > 8) {
        // Profiles already cached take feed_access 1.
        driver.execute(null, "ALTER TABLE cached_profile ADD COLUMN feed_access INTEGER NOT NULL DEFAULT 1", 0)
      }
      if (oldVersion <= 9 && newVersion > 9) {
        driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN read_by_count INTEGER NOT NULL DEFAULT 0", 0)
      }
      if (oldVersion <= 10 && newVersion > 10) {
        // create never builds pending_messages and step 13 drops it, so these columns exist only
        // between steps 10 and 13 of an upgrade.
        driver.execute(null, "ALTER TABLE pending_messages ADD COLUMN video_format TEXT", 0)
        driver.execute(null, "ALTER TABLE pending_messages ADD COLUMN media_metadata TEXT", 0)
      }
      if (oldVersion <= 11 && newVersion > 11) {
        driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN client_nonce TEXT", 0)
      }
      if (oldVersion <= 12 && newVersion > 12) {
        driver.execute(null, "ALTER TABLE cached_profile ADD COLUMN special_category_consent_at TEXT", 0)
      }
      if (oldVersion <= 13 && newVersion > 13) {
        driver.execute(null, "DROP TABLE IF EXISTS pending_messages", 0)
      }
      if (oldVersion <= 14 && newVersion > 14) {
        // Unlike most columns with defaults, media_status may be NULL. Rows present at this step
        // take 'ready'.
        driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN media_status TEXT DEFAULT 'ready'", 0)
      }
      // Step 15 adds three tables and the two blob indexes in the same shape as create, bringing
      // the schema to 16.
      if (oldVersion <= 15 && newVersion > 15) {
        driver.execute(null, """
            |CREATE TABLE cached_channels (
            |    id                         TEXT PRIMARY KEY NOT NULL,
            |    name                       TEXT NOT NULL,
            |    description                TEXT,
            |    type                       TEXT NOT NULL,
            |    member_count               INTEGER NOT NULL DEFAULT 0,
            |    online_count               INTEGER NOT NULL DEFAULT 0,
            |    unread_count               INTEGER NOT NULL DEFAULT 0,
            |    last_message_preview       TEXT,
            |    last_message_sender        TEXT,
            |    last_message_at            TEXT,
            |    allow_text                 INTEGER NOT NULL DEFAULT 1,
            |    allow_voice                INTEGER NOT NULL DEFAULT 1,
            |    allow_video                INTEGER NOT NULL DEFAULT 1,
            |    allow_reactions            INTEGER NOT NULL DEFAULT 1,
            |    can_send_text              INTEGER NOT NULL DEFAULT 1,
            |    dm_counterparty_id         TEXT,
            |    dm_counterparty_avatar_url TEXT,
            |    avatar_emoji               TEXT,
            |    cached_at                  TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE cached_permissions (
            |    channel_id     TEXT NOT NULL,
            |    user_id        TEXT NOT NULL,
            |    can_send_text  INTEGER NOT NULL,
            |    cached_at      TEXT NOT NULL,
            |    PRIMARY KEY (channel_id, user_id)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE cached_media_blobs (
            |    stable_key       TEXT PRIMARY KEY NOT NULL,
            |    message_id       TEXT NOT NULL,
            |    blob_type        TEXT NOT NULL,
            |    remote_url       TEXT NOT NULL,
            |    local_path       TEXT,
            |    file_size_bytes  INTEGER NOT NULL DEFAULT 0,
            |    status           TEXT NOT NULL DEFAULT 'absent',
            |    downloaded_at    TEXT,
            |    last_access_at   TEXT,
            |    cached_at        TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX idx_media_blobs_message ON cached_media_blobs(message_id)", 0)
        driver.execute(null, "CREATE INDEX idx_media_blobs_lru ON cached_media_blobs(last_access_at) WHERE status = 'ready'", 0)
      }
      return QueryResult.Unit
    }

    // Splits the upgrade at each callback: the steps up to its afterVersion run, then the
    // callback, then the walk goes on. Example: oldVersion 5 and newVersion 16 with one callback
    // at 9 run steps 5 to 9, then the callback on a version-10 schema, then steps 10 to 15.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Callbacks outside oldVersion to newVersion-1 are dropped, and the rest run in ascending
      // afterVersion order.
      callbacks.filter { callback ->
        oldVersion <= callback.afterVersion && callback.afterVersion < newVersion
      }.sortedBy { callback ->
        callback.afterVersion
      }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        // The callback sees the schema just after step afterVersion.
        callback.block(driver)
        // When two callbacks share an afterVersion, both run after that step, because the second
        // migrateInternal call gets equal bounds and runs nothing.
        lastVersion = callback.afterVersion + 1
      }
      // Runs the steps left after the last callback, or the whole range when no callback matched.
      // If the last callback was at newVersion-1, nothing remains.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }

    // The highest step in migrateInternal ends at 16, matching this value, so a new step must
    // raise it by one.
    public override val version: Long
      get() = 16
  }
}
