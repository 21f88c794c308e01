package com.midedor.shared.jobs.runner

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.midedor.shared.db.Jobs
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.jobs.CrashReportJob
import com.midedor.shared.jobs.Job
import com.midedor.shared.jobs.JobConstraint
import com.midedor.shared.jobs.MediaUploadJob
import com.midedor.shared.jobs.MessageSendJob
import com.midedor.shared.jobs.OtpVerificationPollJob
import com.midedor.shared.jobs.PushTokenRegistrationJob
import com.midedor.shared.jobs.ReactionJob
import com.midedor.shared.jobs.ReadMarkerJob
import com.midedor.shared.jobs.toConstraintMask
import com.midedor.shared.jobs.toConstraintSet
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlin.coroutines.CoroutineContext

/**
 * Cross-platform CRUD over the SQLDelight `jobs` queries plus payload (de)serialisation.
 */
class JobRepository(
    private val db: MidedorDatabase,
    private val json: Json = Json {
        /**
         * Stored payloads with fields the current Job classes lack still decode, instead of making
         * deserializePayload return null.
         */
        ignoreUnknownKeys = true
        /**
         * Default-valued fields are written out too, so every stored payload lists all its fields
         * explicitly.
         */
        encodeDefaults = true
    },
    internal val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {

    /**
     * Enqueue a new job. Returns the row id of the inserted job. If the job carries an
     * `idempotencyKey` that already maps to an existing row, the existing row id is returned and
     * NO new row is inserted. This dedup runs as a read-then-insert, so concurrent enqueue calls
     * with the same key are not serialised here.
     */
    fun enqueue(job: Job): Long {
        // Idempotency dedup — return the existing row's id instead of inserting a duplicate.
        if (job.idempotencyKey != null) {
            // Read-then-insert, so two concurrent calls with the same key can both miss here and
            // both insert.
            val existing = db.jobsQueries.selectByIdempotencyKey(job.idempotencyKey).executeAsOneOrNull()
            if (existing != null) return existing
        }
        // next_retry_at and created_at share one timestamp, so a new job is scheduled for the moment
        // it was enqueued.
        val createdAt = nowMs()
        val payloadJson = json.encodeToString(Job.serializer(), job).encodeToByteArray()
        return db.transactionWithResult {
            db.jobsQueries.insert(
                type = jobTypeName(job),
                payload = payloadJson,
                priority = job.priority.value.toLong(),
                constraints_mask = job.constraints.toConstraintMask().toLong(),
                max_attempts = job.maxAttempts.toLong(),
                next_retry_at = createdAt,
                created_at = createdAt,
                idempotency_key = job.idempotencyKey,
            )
            // lastInsertRowId reports the connection's latest insert, so it must follow the insert
            // above with no other insert in between.
            db.jobsQueries.lastInsertRowId().executeAsOne()
        }
    }

    /**
     * Select the first runnable candidate whose constraints are all met by [currentConstraints].
     * Returns null if none. NOTE: this picks ONE job per call.
     */
    fun selectNextRunnable(currentConstraints: Set<JobConstraint>): Jobs? {
        val now = nowMs()
        // Example: now = 10,000,000 gives a cutoff of 8,200,000, since 30 minutes is 1,800,000 ms.
        val staleCutoff = now - STALE_STARTED_CUTOFF_MS
        val candidates = db.jobsQueries.selectNextRunnable(
            nextRetryAt = now,
            staleStartedCutoff = staleCutoff,
        ).executeAsList()
        // Constraint filtering happens in memory, in query order. Unmet rows are skipped, not
        // changed. A mask that decodes to an empty set matches any currentConstraints.
        return candidates.firstOrNull { row ->
            row.constraints_mask.toInt().toConstraintSet().all { it in currentConstraints }
        }
    }

    // Records the current time as the row's start time.
    fun markStarted(id: Long) {
        db.jobsQueries.markStarted(nowMs(), id)
    }

    fun markCompleted(id: Long) {
        db.jobsQueries.markCompleted(nowMs(), id)
    }

    // Unlike the other mark calls, this reads no clock. The caller supplies nextRetryAt.
    fun markFailed(id: Long, error: String, nextRetryAt: Long) {
        db.jobsQueries.markFailed(error, nextRetryAt, id)
    }

    fun deleteOldCompleted(olderThanMs: Long) {
        db.jobsQueries.deleteOldCompleted(olderThanMs)
    }

    /** Drops the job queued under [idempotencyKey] unless it has started or completed. */
    fun deleteQueued(idempotencyKey: String) {
        db.jobsQueries.deleteQueuedByIdempotencyKey(idempotencyKey)
    }

    fun countPending(): Long = db.jobsQueries.countPending().executeAsOne()

    /** Count of pending rows for [type]. */
    fun countPendingByType(type: String): Long =
        db.jobsQueries.countPendingByType(type).executeAsOne()

    /**
     * Reactive snapshot of [type]-filtered rows.
     */
    fun observeAllByType(type: String, context: CoroutineContext): Flow<List<Jobs>> =
        db.jobsQueries.selectAllByType(type).asFlow().mapToList(context)

    /**
     * Parse the JSON payload back into a typed [Job]. Returns null on parse failure so a
     * single bad row does not throw.
     */
    fun deserializePayload(row: Jobs): Job? = try {
        // Any exception here, including an unrecognised job type, yields null. The cause is
        // discarded.
        json.decodeFromString(Job.serializer(), row.payload.decodeToString())
    } catch (e: Exception) {
        null
    }

    companion object {
        /**
         * This when has no else branch, so a new Job subtype fails compilation until it is named
         * here. Existing rows keep their stored name, so renaming a string leaves them unmatched
         * by the type queries.
         */
        fun jobTypeName(job: Job): String = when (job) {
            is MediaUploadJob -> "media_upload"
            is MessageSendJob -> "message_send"
            is ReactionJob -> "reaction"
            is ReadMarkerJob -> "read_marker"
            is CrashReportJob -> "crash_report"
            is PushTokenRegistrationJob -> "push_token_registration"
            is OtpVerificationPollJob -> "otp_verification_poll"
        }

        /**
         * Rows whose status is `'started'` and whose start time is older than this cutoff are
         * treated as crashed runs and re-selected by [JobRepository.selectNextRunnable].
         * 30 minutes.
         */
        const val STALE_STARTED_CUTOFF_MS: Long = 30L * 60L * 1000L
    }
}
