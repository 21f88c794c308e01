package com.midedor.shared.jobs.metrics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Collects [ClientPerfEntry] records in memory and periodically flushes
 * them to the backend via [PerfMetricsApi] in a batched POST.
 *
 * Start it once with a scope:
 * ```
 * collector.startFlushLoop(scope)
 * ```
 * The [isAuthenticated] check is performed before every send; nothing is sent
 * while it returns false and the entries stay buffered.
 *
 * To record a perf sample:
 * ```
 * collector.record(entry)
 * ```
 *
 * At most [maxPendingEntries] entries are kept between flushes. Entries
 * beyond that limit are dropped to prevent unbounded memory growth.
 */
class PerfMetricsCollector(
    private val api: PerfMetricsApi,
    private val flushIntervalMs: Long = 60_000L,
    private val maxPendingEntries: Int = 500,
    private val isAuthenticated: suspend () -> Boolean = { true },
) {
    private val pending = mutableListOf<ClientPerfEntry>()
    private val mutex = Mutex()

    @Volatile
    private var loopJob: Job? = null

    /** Thread-safe enqueue. Safe to call from any coroutine context. */
    suspend fun record(entry: ClientPerfEntry) {
        mutex.withLock {
            // When the buffer is full, the incoming entry is discarded and the buffered ones stay.
            if (pending.size < maxPendingEntries) pending.add(entry)
        }
    }

    /**
     * Sends all buffered entries to the backend.
     * No-op when not authenticated or when the buffer is empty.
     * Failed entries are re-queued for retry.
     */
    internal suspend fun flush() {
        // When unauthenticated, the buffer is left untouched.
        if (!isAuthenticated()) return
        val toSend: List<ClientPerfEntry>
        mutex.withLock {
            if (pending.isEmpty()) return
            // Copy and clear under the lock, so entries recorded during the network call start a
            // new buffer and aren't lost or sent twice.
            toSend = pending.toList()
            pending.clear()
        }
        runCatching { api.postPerfBatch(ClientPerfBatch(toSend)) }
            .onFailure {
                // Put the entries back so the next flush retries them.
                // Trim from the front (oldest) if the combined list would exceed the cap,
                // so memory stays bounded while newest entries are always kept.
                mutex.withLock {
                    // The failed batch goes before entries recorded during the send, so the list
                    // stays oldest-first and takeLast drops the oldest. With a cap of 500, a
                    // failed batch of 500 plus 20 new entries gives 520 and keeps the last 500.
                    val combined = toSend + pending
                    pending.clear()
                    if (combined.size > maxPendingEntries) {
                        pending.addAll(combined.takeLast(maxPendingEntries))
                    } else {
                        pending.addAll(combined)
                    }
                }
            }
    }

    /**
     * Launches a coroutine in [scope] that calls [flush] every [flushIntervalMs] ms.
     * A second call while already running is a no-op.
     */
    fun startFlushLoop(scope: CoroutineScope) {
        // A finished or cancelled job doesn't block a restart.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first flush happens one interval after start.
                delay(flushIntervalMs)
                flush()
            }
        }
    }

    /** Cancels the flush loop. Pending entries are not flushed before stopping. */
    fun stop() {
        loopJob?.cancel()
        // Clearing the job makes isRunning false.
        loopJob = null
    }

    /** True while the flush loop is running. */
    val isRunning: Boolean get() = loopJob?.isActive == true

    /** Removes and returns all pending entries. */
    internal suspend fun drainForTest(): List<ClientPerfEntry> {
        mutex.withLock {
            val snapshot = pending.toList()
            pending.clear()
            return snapshot
        }
    }
}
