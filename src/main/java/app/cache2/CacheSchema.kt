/*
 * Defines the SQLite cache schema for SQLDelight at version 17. A new database is built by create,
 * which writes the full current layout of eight tables and five indices in one pass, so a fresh
 * install runs no migration steps. An existing database goes through migrate. migrate walks the
 * numbered steps in applyMigrations from the stored version up to the target, stopping at each
 * AfterVersion callback's version to run that callback before going on. Columns added by migration
 * steps reappear in create's CREATE TABLE text, so changing one side usually means changing the
 * other.
 */
package app.cache2

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

/**
 * Stateless singleton, so every method works only through the SqlDriver passed in; all statements
 * use a null identifier, zero bind parameters and no binder.
 */
object CacheSchema : SqlSchema<QueryResult.Value<Unit>> {

    /**
     * The number SQLDelight compares with the stored user version; it equals the target of the
     * last step in applyMigrations (16 + 1). A new step needs this raised in the same change.
     */
    override val version: Long
        get() = 17L

    // Runs every schema step whose target version lies in (oldVersion, newVersion].
    fun applyMigrations(driver: SqlDriver, oldVersion: Long, newVersion: Long) {
        // Each block guarded by k upgrades a schema at version k to k + 1, so it runs when k is in
        // [oldVersion, newVersion). For example, oldVersion 3 and newVersion 6 run the blocks for
        // 3, 4 and 5 only, in that order.
        if (oldVersion <= 1L && newVersion > 1L) {
            // Existing posts get NULL here, since the column has no default.
            driver.execute(null, "ALTER TABLE cached_posts ADD COLUMN author_role TEXT", 0, null)
        }
        // Creates the profile table with its first columns; later steps 8, 12 and 16 add more to
        // it, which is why create lists them after cached_at.
        if (oldVersion <= 2L && newVersion > 2L) {
            driver.execute(null, """
                CREATE TABLE cached_profile (
                    id TEXT PRIMARY KEY NOT NULL,
                    name TEXT NOT NULL,
                    email TEXT,
                    phone TEXT,
                    avatar_url TEXT,
                    status_text TEXT,
                    role TEXT NOT NULL,
                    verification_status TEXT NOT NULL,
                    created_at TEXT,
                    cached_at TEXT NOT NULL
                )
            """.trimIndent(), 0, null)
        }
        // Four message columns arrive in one step. The NOT NULL column needs its DEFAULT 0 because
        // SQLite rejects adding a NOT NULL column without a default to a table that may hold rows.
        if (oldVersion <= 3L && newVersion > 3L) {
            driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN is_pinned INTEGER NOT NULL DEFAULT 0", 0, null)
            driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN pinned_at TEXT", 0, null)
            driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN pinned_by_id TEXT", 0, null)
            driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN deleted_at TEXT", 0, null)
        }
        // Reply metadata stays nullable, so old replies simply read as having no type or media
        // URL.
        if (oldVersion <= 4L && newVersion > 4L) {
            driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN reply_to_type TEXT", 0, null)
            driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN reply_to_media_url TEXT", 0, null)
        }
        if (oldVersion <= 5L && newVersion > 5L) {
            driver.execute(null, "ALTER TABLE cached_messages ADD COLUMN video_format TEXT", 0, null)
        }
        // Clears every cached message row rather than altering it, so after this step the message
        // cache is refilled from whatever loads it next.
        if (oldVersion <= 6L && newVersion > 6L) {
            driver.execute(null, "DELETE FROM cached_messages", 0, null)
        }
        // The jobs table is created here with the same definition create uses, so upgraded and
        // fresh databases end up with the same queue layout.
        if (oldVersion <= 7L && newVersion > 7L) {
            driver.execute(null, """
                CREATE TABLE jobs (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    type TEXT NOT NULL,
                    payload BLOB NOT NULL,
                    priority INTEGER NOT NULL DEFAULT 10,
                    constraints_mask INTEGER NOT NULL DEFAULT 0,
                    attempts INTEGER NOT NULL DEFAULT 0,
                    max_attempts INTEGER NOT NULL DEFAULT 10,
                    next_retry_at INTEGER NOT NULL,
                    last_error TEXT,
                    created_at INTEGER NOT NULL,
                    started_at INTEGER,
                    completed_at INTEGER,
                    idempotency_key TEXT UNIQUE
                )
            """.trimIndent(), 0, null)
            // Partial index covering only rows whose completed_at is NULL, so finished jobs do not
            // grow it.
            driver.execute(null,
                "CREATE INDEX jobs_next_retry_idx ON jobs(next_retry_at) WHERE completed_at IS NULL",
                0, null)
            // Same partial condition, keyed by priority first and then next_retry_at, for ordered
            // picking among unfinished jobs.
            driver.execute(null,
                "CREATE INDEX jobs_priority_idx ON jobs(priority, next_retry_at) WHERE completed_at IS NULL",
                0, null)
        }
        // Existing profiles get 1 for feed_access, matching the default in create.
        if (oldVersion <= 8L && newVersion > 8L) {
            driver.execute(
                null,
                "ALTER TABLE cached_profile ADD COLUMN feed_access INTEGER NOT NULL DEFAULT 1",
                0, null,
            )
        }
        if (oldVersion <= 9L && newVersion > 9L) {
            driver.execute(
                null,
                "ALTER TABLE cached_messages ADD COLUMN read_by_count INTEGER NOT NULL DEFAULT 0",
                0, null,
            )
        }
        // Alters pending_messages, which create never makes; step 13 later drops that table.
        if (oldVersion <= 10L && newVersion > 10L) {
            driver.execute(
                null,
                "ALTER TABLE pending_messages ADD COLUMN video_format TEXT",
                0, null,
            )
            driver.execute(
                null,
                "ALTER TABLE pending_messages ADD COLUMN media_metadata TEXT",
                0, null,
            )
        }
        if (oldVersion <= 11L && newVersion > 11L) {
            driver.execute(
                null,
                "ALTER TABLE cached_messages ADD COLUMN client_nonce TEXT",
                0, null,
            )
        }
        if (oldVersion <= 12L && newVersion > 12L) {
            driver.execute(
                null,
                "ALTER TABLE cached_profile ADD COLUMN special_category_consent_at TEXT",
                0, null,
            )
        }
        // IF EXISTS keeps this step from failing when the table is already gone.
        if (oldVersion <= 13L && newVersion > 13L) {
            driver.execute(null, "DROP TABLE IF EXISTS pending_messages", 0, null)
        }
        // No NOT NULL here, so the column accepts NULL on later writes; rows already present read
        // as 'ready'.
        if (oldVersion <= 14L && newVersion > 14L) {
            driver.execute(
                null,
                "ALTER TABLE cached_messages ADD COLUMN media_status TEXT DEFAULT 'ready'",
                0,
                null,
            )
        }
        // Adds three tables in one step. The channel flags default to 1 and the counters to 0, the
        // same defaults create uses.
        if (oldVersion <= 15L && newVersion > 15L) {
            driver.execute(null, """
                CREATE TABLE cached_channels (
                    id                         TEXT PRIMARY KEY NOT NULL,
                    name                       TEXT NOT NULL,
                    description                TEXT,
                    type                       TEXT NOT NULL,
                    member_count               INTEGER NOT NULL DEFAULT 0,
                    online_count               INTEGER NOT NULL DEFAULT 0,
                    unread_count               INTEGER NOT NULL DEFAULT 0,
                    last_message_preview       TEXT,
                    last_message_sender        TEXT,
                    last_message_at            TEXT,
                    allow_text                 INTEGER NOT NULL DEFAULT 1,
                    allow_voice                INTEGER NOT NULL DEFAULT 1,
                    allow_video                INTEGER NOT NULL DEFAULT 1,
                    allow_reactions            INTEGER NOT NULL DEFAULT 1,
                    can_send_text              INTEGER NOT NULL DEFAULT 1,
                    dm_counterparty_id         TEXT,
                    dm_counterparty_avatar_url TEXT,
                    avatar_emoji               TEXT,
                    cached_at                  TEXT NOT NULL
                )
            """.trimIndent(), 0, null)

            // The composite primary key allows one cached row per channel and user pair.
            driver.execute(null, """
                CREATE TABLE cached_permissions (
                    channel_id     TEXT NOT NULL,
                    user_id        TEXT NOT NULL,
                    can_send_text  INTEGER NOT NULL,
                    cached_at      TEXT NOT NULL,
                    PRIMARY KEY (channel_id, user_id)
                )
            """.trimIndent(), 0, null)

            // stable_key is the primary key, so each key has one blob row; status starts as
            // 'absent' until the row is updated.
            driver.execute(null, """
                CREATE TABLE cached_media_blobs (
                    stable_key       TEXT PRIMARY KEY NOT NULL,
                    message_id       TEXT NOT NULL,
                    blob_type        TEXT NOT NULL,
                    remote_url       TEXT NOT NULL,
                    local_path       TEXT,
                    file_size_bytes  INTEGER NOT NULL DEFAULT 0,
                    status           TEXT NOT NULL DEFAULT 'absent',
                    downloaded_at    TEXT,
                    last_access_at   TEXT,
                    cached_at        TEXT NOT NULL
                )
            """.trimIndent(), 0, null)
            // Plain index on message_id, for finding the blobs that belong to one message.
            driver.execute(null, "CREATE INDEX idx_media_blobs_message ON cached_media_blobs(message_id)", 0, null)
            // Partial index ordered by last_access_at that holds only rows with status 'ready'.
            driver.execute(null, "CREATE INDEX idx_media_blobs_lru ON cached_media_blobs(last_access_at) WHERE status = 'ready'", 0, null)
        }
        // All three gates default to 0, the closed value described in create's profile table.
        if (oldVersion <= 16L && newVersion > 16L) {
            driver.execute(null, "ALTER TABLE cached_profile ADD COLUMN can_dm_admin INTEGER NOT NULL DEFAULT 0", 0, null)
            driver.execute(null, "ALTER TABLE cached_profile ADD COLUMN can_dm_mentor INTEGER NOT NULL DEFAULT 0", 0, null)
            driver.execute(null, "ALTER TABLE cached_profile ADD COLUMN screenshots_allowed INTEGER NOT NULL DEFAULT 0", 0, null)
        }
    }

    /**
     * Builds the version 17 layout directly; SQLDelight calls this instead of migrate when the
     * database has no schema yet, so none of the migration steps run.
     */
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
        // author_role is already present here, so the step for version 1 never applies to a
        // database made by create.
        driver.execute(null, """
            CREATE TABLE cached_posts (
                id TEXT PRIMARY KEY,
                title TEXT,
                body TEXT NOT NULL,
                author_name TEXT NOT NULL,
                author_role TEXT,
                author_avatar_url TEXT,
                media_urls TEXT,
                pinned INTEGER NOT NULL DEFAULT 0,
                is_methodology_block INTEGER NOT NULL DEFAULT 0,
                likes_count INTEGER NOT NULL DEFAULT 0,
                comments_count INTEGER NOT NULL DEFAULT 0,
                is_liked INTEGER NOT NULL DEFAULT 0,
                published_at TEXT NOT NULL,
                cached_at TEXT NOT NULL
            )
        """.trimIndent(), 0, null)
        // Holds every column the message migrations add, so a fresh database starts at the layout
        // those steps reach.
        driver.execute(null, """
            CREATE TABLE cached_messages (
                id TEXT PRIMARY KEY,
                channel_id TEXT NOT NULL,
                sender_id TEXT NOT NULL,
                sender_name TEXT NOT NULL,
                sender_avatar_url TEXT,
                content TEXT,
                type TEXT NOT NULL DEFAULT 'text',
                media_url TEXT,
                media_metadata TEXT,
                reply_to_id TEXT,
                reply_to_sender TEXT,
                reply_to_preview TEXT,
                reply_to_type TEXT,
                reply_to_media_url TEXT,
                tags TEXT,
                reactions TEXT,
                status TEXT NOT NULL DEFAULT 'sent',
                created_at TEXT NOT NULL,
                edited_at TEXT,
                is_deleted INTEGER NOT NULL DEFAULT 0,
                cached_at TEXT NOT NULL,
                is_pinned INTEGER NOT NULL DEFAULT 0,
                pinned_at TEXT,
                pinned_by_id TEXT,
                deleted_at TEXT,
                video_format TEXT,
                media_status TEXT DEFAULT 'ready',
                read_by_count INTEGER NOT NULL DEFAULT 0,
                -- Server-echoed clientNonce. Persisted so that after cold-start the WS
                -- broadcast from a JobRunner-driven re-upload can swap the optimistic
                -- bubble by nonce instead of falling through to fragile content/recency
                -- heuristics. Null on legacy rows and on foreign messages.
                client_nonce TEXT
            )
        """.trimIndent(), 0, null)
        // idempotency_key is UNIQUE, so two rows cannot share a non-NULL key; in SQLite, NULL keys
        // do not collide.
        driver.execute(null, """
            CREATE TABLE jobs (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                type TEXT NOT NULL,
                payload BLOB NOT NULL,
                priority INTEGER NOT NULL DEFAULT 10,
                constraints_mask INTEGER NOT NULL DEFAULT 0,
                attempts INTEGER NOT NULL DEFAULT 0,
                max_attempts INTEGER NOT NULL DEFAULT 10,
                next_retry_at INTEGER NOT NULL,
                last_error TEXT,
                created_at INTEGER NOT NULL,
                started_at INTEGER,
                completed_at INTEGER,
                idempotency_key TEXT UNIQUE
            )
        """.trimIndent(), 0, null)
        // id defaults to 1 and is the primary key, so an insert that omits id always lands on row
        // 1, and a second such insert conflicts with it.
        driver.execute(null, """
            CREATE TABLE auth_tokens (
                id INTEGER PRIMARY KEY DEFAULT 1,
                access_token TEXT NOT NULL,
                refresh_token TEXT NOT NULL,
                user_id TEXT NOT NULL,
                user_name TEXT NOT NULL,
                user_role TEXT NOT NULL,
                verification_status TEXT NOT NULL DEFAULT 'pending',
                updated_at TEXT NOT NULL
            )
        """.trimIndent(), 0, null)
        // Same columns as step 2 plus those from steps 8, 12 and 16, in the order they were added.
        driver.execute(null, """
            CREATE TABLE cached_profile (
                id TEXT PRIMARY KEY NOT NULL,
                name TEXT NOT NULL,
                email TEXT,
                phone TEXT,
                avatar_url TEXT,
                status_text TEXT,
                role TEXT NOT NULL,
                verification_status TEXT NOT NULL,
                created_at TEXT,
                cached_at TEXT NOT NULL,
                feed_access INTEGER NOT NULL DEFAULT 1,
                special_category_consent_at TEXT,
                -- Audit P1-039: persist the mutable server gates so cold-start auth state is
                -- seeded from the last server-confirmed values instead of defaulting them
                -- (canDmAdmin/canDmMentor=false, screenshotsAllowed=false) until the best-effort
                -- refresh succeeds. Defaults are the safe/closed values for an offline restore.
                can_dm_admin INTEGER NOT NULL DEFAULT 0,
                can_dm_mentor INTEGER NOT NULL DEFAULT 0,
                screenshots_allowed INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent(), 0, null)
        // Matches the cached_channels definition in step 15 column for column.
        driver.execute(null, """
            CREATE TABLE cached_channels (
                id                         TEXT PRIMARY KEY NOT NULL,
                name                       TEXT NOT NULL,
                description                TEXT,
                type                       TEXT NOT NULL,
                member_count               INTEGER NOT NULL DEFAULT 0,
                online_count               INTEGER NOT NULL DEFAULT 0,
                unread_count               INTEGER NOT NULL DEFAULT 0,
                last_message_preview       TEXT,
                last_message_sender        TEXT,
                last_message_at            TEXT,
                allow_text                 INTEGER NOT NULL DEFAULT 1,
                allow_voice                INTEGER NOT NULL DEFAULT 1,
                allow_video                INTEGER NOT NULL DEFAULT 1,
                allow_reactions            INTEGER NOT NULL DEFAULT 1,
                can_send_text              INTEGER NOT NULL DEFAULT 1,
                dm_counterparty_id         TEXT,
                dm_counterparty_avatar_url TEXT,
                avatar_emoji               TEXT,
                cached_at                  TEXT NOT NULL
            )
        """.trimIndent(), 0, null)
        // Same composite key as the migrated version: one permission row per channel and user.
        driver.execute(null, """
            CREATE TABLE cached_permissions (
                channel_id     TEXT NOT NULL,
                user_id        TEXT NOT NULL,
                can_send_text  INTEGER NOT NULL,
                cached_at      TEXT NOT NULL,
                PRIMARY KEY (channel_id, user_id)
            )
        """.trimIndent(), 0, null)
        // Media blob rows link to messages only through message_id; no foreign key is declared.
        driver.execute(null, """
            CREATE TABLE cached_media_blobs (
                stable_key       TEXT PRIMARY KEY NOT NULL,
                message_id       TEXT NOT NULL,
                blob_type        TEXT NOT NULL,
                remote_url       TEXT NOT NULL,
                local_path       TEXT,
                file_size_bytes  INTEGER NOT NULL DEFAULT 0,
                status           TEXT NOT NULL DEFAULT 'absent',
                downloaded_at    TEXT,
                last_access_at   TEXT,
                cached_at        TEXT NOT NULL
            )
        """.trimIndent(), 0, null)
        // The two job indices use IF NOT EXISTS and the same partial condition as the step for
        // version 8.
        driver.execute(null, "CREATE INDEX IF NOT EXISTS jobs_next_retry_idx ON jobs(next_retry_at) WHERE completed_at IS NULL", 0, null)
        driver.execute(null, "CREATE INDEX IF NOT EXISTS jobs_priority_idx ON jobs(priority, next_retry_at) WHERE completed_at IS NULL", 0, null)
        // Composite index on channel and descending creation time. The migration steps never
        // create it, so only databases built here have it.
        driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_cached_messages_channel_created\n  ON cached_messages(channel_id, created_at DESC)", 0, null)
        // These two blob indices have no IF NOT EXISTS, so they run once on an empty schema.
        driver.execute(null, "CREATE INDEX idx_media_blobs_message ON cached_media_blobs(message_id)", 0, null)
        driver.execute(null, "CREATE INDEX idx_media_blobs_lru ON cached_media_blobs(last_access_at) WHERE status = 'ready'", 0, null)
        return QueryResult.Unit
    }

    /**
     * Called by SQLDelight when the stored version is below version. If oldVersion is not below
     * newVersion, no callback matches and the final check is false, so nothing runs.
     */
    override fun migrate(
        driver: SqlDriver,
        oldVersion: Long,
        newVersion: Long,
        vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
        // Keeps only callbacks whose afterVersion lies in [oldVersion, newVersion) and ignores the
        // rest. For example, with oldVersion 3 and newVersion 17, a callback at 8 is kept and one
        // at 17 is dropped.
        val matching = callbacks.filter { it.afterVersion in oldVersion..<newVersion }
        // Tracks how far the schema has been upgraded, so each applyMigrations call starts where
        // the last one stopped and no step runs twice.
        var currentVersion = oldVersion
        // Each callback runs right after the schema has reached its version.
        matching.sortedBy { it.afterVersion }.forEach { callback ->
            applyMigrations(driver, oldVersion = currentVersion, newVersion = callback.afterVersion + 1)
            // The callback sees the schema at afterVersion + 1. With oldVersion 3 and a callback
            // at 8, steps 3 through 8 run first, then the block. Two callbacks with the same
            // afterVersion both run; the second call to applyMigrations has an empty range and
            // adds no steps.
            callback.block(driver)
            // Moves the start of the next range past the steps just applied.
            currentVersion = callback.afterVersion + 1
        }
        // Runs the steps after the last callback, or all of them when no callback matched.
        // Continuing the example, this runs steps 9 through 16.
        if (currentVersion < newVersion) {
            applyMigrations(driver, oldVersion = currentVersion, newVersion = newVersion)
        }
        // Callers get only Unit back; a failing statement stops migrate with whatever the driver
        // throws, leaving the earlier statements' effects to the driver's transaction handling.
        return QueryResult.Unit
    }
}
