package app.jobs2

import app.cache.queries.Jobs
import app.cache2.ChatDatabase
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.jobs.Constraint
import app.jobs.Job2
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlin.coroutines.CoroutineContext

/**
 * SQLDelight-backed store for queued jobs.
 *
 * The payload blob is the serialized [Job2] via [Json] and is what rows are
 * decoded from; `jobs.type` is advisory only.
 *
 * Rows whose payload cannot be decoded yield null from [decodeJob].
 */
internal class JobStore(
    private val db: ChatDatabase,
    private val json: Json = Json {
        /**
         * Lets rows carrying fields this build does not declare still decode.
         */
        ignoreUnknownKeys = true
        /**
         * Writes default-valued fields too, so a stored payload never depends on the reader's
         * defaults.
         */
        encodeDefaults = true
    },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    // Never throws. Any malformed or incompatible payload yields null, and callers must handle
    // that.
    fun decodeJob(row: Jobs): Job2? = try {
        json.decodeFromString(
            Job2.serializer(),
            row.payload.decodeToString(),
        )
    } catch (e: Exception) {
        null
    }

    fun enqueue(job: Job2): Long {
        val now = clock()
        // Encoded before the idempotency lookup so that a revived row gets this job's payload.
        val payload = json.encodeToString(Job2.serializer(), job).encodeToByteArray()

        // A null key skips deduplication and always inserts a new row.
        job.idempotencyKey?.let { key ->
            // A pending row with the same idempotency key is reused as is.
            val pendingId = db.jobsQueries.selectPendingByIdempotencyKey(key)
                .executeAsOneOrNull()
            // The existing pending row is kept unchanged, and this job's payload, priority and
            // constraints are dropped.
            if (pendingId != null) return pendingId

            // A completed row with the same key is revived in place: its
            // fields are rewritten and its attempts, timestamps and last
            // error are reset.
            val revivedId = db.jobsQueries.selectByIdempotencyKey(key)
                .executeAsOneOrNull()
            if (revivedId != null) {
                db.jobsQueries.reviveCompletedJob(
                    type = JobUtils.jobTypeName(job),
                    payload = payload,
                    priority = job.priority.kind,
                    constraints_mask = maskOf(job.constraints),
                    max_attempts = job.maxAttempts.toLong(),
                    next_retry_at = now,
                    created_at = now,
                    idempotency_key = key,
                )
                // The revived row keeps its original id.
                return revivedId
            }
        }

        // Fresh insert; `last_insert_rowid()` on the same connection gives
        // the new row's id.
        db.jobsQueries.insertJob(
            type = JobUtils.jobTypeName(job),
            payload = payload,
            priority = job.priority.kind,
            constraints_mask = maskOf(job.constraints),
            max_attempts = job.maxAttempts.toLong(),
            next_retry_at = now,
            created_at = now,
            idempotency_key = job.idempotencyKey,
        )
        // Must run on the same connection right after the insert. Any insert in between would
        // return the wrong id.
        return db.jobsQueries.lastInsertRowId().executeAsOne()
    }

    fun markCompleted(jobId: Long) {
        val now = clock()
        db.jobsQueries.markJobCompleted(
            completed_at = now,
            id = jobId,
        )
    }

    // Re-queries and emits a fresh list whenever the jobs table changes.
    fun observeJobs(type: String?, context: CoroutineContext): Flow<List<Jobs>> =
        db.jobsQueries.selectAllByType(type)
            .asFlow()
            .mapToList(context)

    // Bitwise OR of each constraint's kind, e.g. kinds 1 and 4 give 5; an empty set gives 0. The
    // fold runs in Int, so kinds must fit in Int.
    private fun maskOf(constraints: Set<Constraint>): Long =
        constraints.fold(0) { acc, c -> acc or c.kind }.toLong()
}
