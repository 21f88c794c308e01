/*
 * Buffers perf entries in a mutex-guarded list capped at 500 and uploads them as one batch per
 * flush. The shouldFlush gate can skip a flush entirely, leaving the entries queued. When an
 * upload fails, its batch is put back ahead of newer entries.
 */
package app.metrics

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MetricsBatcher(
    private val api: MetricsApi,
    private val shouldFlush: suspend () -> Boolean,
) {
    private val pending = mutableListOf<ClientPerfEntry>()

    internal val flushIntervalMs = 60_000L
    private val maxBatchSize = 500

    private val mutex = Mutex()

    @Volatile
    private var flushJob: Job? = null

    suspend fun enqueue(entry: ClientPerfEntry) {
        mutex.withLock {
            // Once the buffer is full, new entries are dropped; older entries are not replaced.
            if (pending.size < maxBatchSize) {
                pending.add(entry)
            }
        }
    }

    suspend fun flush() {
        if (!shouldFlush()) return
        val batch: List<ClientPerfEntry>
        mutex.withLock {
            // This return exits flush itself, which also releases the lock.
            if (pending.isEmpty()) return
            // The list is copied so the upload runs outside the lock while enqueue keeps working.
            batch = ArrayList(pending)
            pending.clear()
        }
        val result =
            runCatching {
                api.uploadMetrics(ClientPerfBatch(metrics = batch))
            }
        if (result.isFailure) {
            // Put the failed batch back ahead of newer entries, capped at maxBatchSize.
            mutex.withLock {
                // Example: 400 failed entries plus 200 new ones give 600, so all 400 old entries
                // and the 100 oldest new ones are kept.
                val merged = batch + pending
                pending.clear()
                pending.addAll(
                    if (merged.size > maxBatchSize) merged.take(maxBatchSize) else merged,
                )
            }
        }
    }

}
