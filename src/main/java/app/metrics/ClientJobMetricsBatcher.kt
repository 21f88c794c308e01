/*
 * Buffers job success, failure and retry records in memory behind a mutex, and uploads them as one
 * batch when `flush` runs. `flush` checks the injected predicate, takes a snapshot and clears the
 * buffer under the lock, then uploads outside it so recording is not blocked. If the upload fails,
 * the batch goes back ahead of entries recorded in the meantime, capped at `maxBatchSize`.
 * MetricsFlushLoop calls `flush` every `timeoutMillis`.
 */
package app.metrics

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ClientJobMetricsBatcher(
    private val api: ClientJobMetricsApi,
    private val shouldFlush: suspend () -> Boolean,
) {

    private val mutex = Mutex()
    private val pendingEntries = mutableListOf<ClientJobMetricsEntry>()

    @Volatile
    private var flushJob: Job? = null

    /**
     * Used by MetricsFlushLoop as the wait between flushes.
     */
    val timeoutMillis: Long = 60_000L

    private val maxBatchSize: Int = 5000

    suspend fun recordSuccess(platform: String, durationMillis: Long) {
        mutex.withLock {
            pendingEntries += ClientJobMetricsEntry(
                type = "job",
                platform = platform,
                outcome = "success",
                durationSec = durationMillis / 1000.0,
            )
        }
    }

    suspend fun recordFailure(platform: String, errorKind: String, durationMillis: Long) {
        mutex.withLock {
            pendingEntries += ClientJobMetricsEntry(
                type = "job",
                platform = platform,
                outcome = "failed",
                errorKind = errorKind,
                durationSec = durationMillis / 1000.0,
            )
        }
    }

    suspend fun recordRetry(platform: String, attempt: Int, errorKind: String) {
        mutex.withLock {
            pendingEntries += ClientJobMetricsEntry(
                type = "job",
                platform = platform,
                outcome = "retry",
                attempt = attempt,
                errorKind = errorKind,
            )
        }
    }

    suspend fun flush() {
        if (!shouldFlush()) return
        val batch = mutex.withLock {
            // This `return` leaves `flush` itself, because `withLock` is inline, and the lock is
            // released on the way out.
            if (pendingEntries.isEmpty()) return
            pendingEntries.toList().also { pendingEntries.clear() }
        }
        val success = runCatching {
            api.uploadMetrics(ClientJobMetricsBatch(entries = batch))
        }.isSuccess
        if (!success) {
            mutex.withLock {
                // The failed batch goes first, so older entries come before newer ones. With 4990
                // failed and 20 new entries, the list holds 5010, only the first 5000 are kept,
                // and the 10 newest are dropped.
                val merged = batch + pendingEntries
                pendingEntries.clear()
                if (merged.size <= maxBatchSize) {
                    pendingEntries += merged
                } else {
                    pendingEntries += merged.take(maxBatchSize)
                }
            }
        }
    }

}
