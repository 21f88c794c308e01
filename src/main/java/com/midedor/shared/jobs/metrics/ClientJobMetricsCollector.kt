package com.midedor.shared.jobs.metrics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Кладёт исходы запусков джоб (успех / ретрай / провал) в локальную очередь
 * и периодически сливает их на бэкенд через [MetricsApi].
 *
 *  - **auth gate**: коллектор сливает только залогиненному пользователю; пока его нет,
 *    записи копятся в очереди до следующего флаша.
 */
class ClientJobMetricsCollector(
    private val api: MetricsApi,
    private val flushIntervalMs: Long = 60_000L,
    private val maxPendingEntries: Int = 5_000,
    private val isAuthenticated: suspend () -> Boolean = { true },
) {
    private val pending = mutableListOf<ClientJobMetricsEntry>()
    private val mutex = Mutex()

    @Volatile private var loopJob: Job? = null

    suspend fun recordSuccess(type: String, durationMs: Long) {
        mutex.withLock {
            pending += ClientJobMetricsEntry(
                type = type,
                platform = PLATFORM,
                outcome = "success",
                durationSec = durationMs / 1000.0,
            )
        }
    }

    suspend fun recordRetry(type: String, attempt: Int, errorKind: String?) {
        mutex.withLock {
            pending += ClientJobMetricsEntry(
                type = type,
                platform = PLATFORM,
                outcome = "retry",
                attempt = attempt,
                errorKind = errorKind,
            )
        }
    }

    suspend fun recordFailed(type: String, errorKind: String?, durationMs: Long) {
        mutex.withLock {
            pending += ClientJobMetricsEntry(
                type = type,
                platform = PLATFORM,
                outcome = "failed",
                errorKind = errorKind,
                durationSec = durationMs / 1000.0,
            )
        }
    }

    /**
     * Сливает очередь на бэкенд. При любой ошибке отправки возвращает записи обратно в очередь,
     * оставляя не больше [maxPendingEntries] самых свежих.
     */
    internal suspend fun flush() {
        // Without a user the queue is left untouched and keeps growing until a later flush.
        if (!isAuthenticated()) return
        // The lock is released before the network call, so record calls are not blocked while an
        // upload is running.
        val toSend = mutex.withLock {
            if (pending.isEmpty()) return
            val copy = pending.toList()
            pending.clear()
            copy
        }
        val sent = runCatching { api.uploadMetrics(ClientJobMetricsBatch(toSend)) }
        if (sent.isFailure) {
            mutex.withLock {
                // The failed batch goes first because it is older than entries recorded during the
                // upload, so takeLast keeps the newest. For example, with the cap at 5000, 4800
                // failed plus 300 new gives 5100, and the 100 oldest are dropped.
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

    /** Запускает фоновый цикл флаша. Идемпотентно: повторный вызов не плодит корутины. */
    fun startFlushLoop(scope: CoroutineScope) {
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first flush happens one interval after start.
                // Cancelling during the delay ends the loop.
                delay(flushIntervalMs)
                flush()
            }
        }
    }

    fun stop() {
        // Queued entries are not flushed here; they stay in pending.
        loopJob?.cancel()
        loopJob = null
    }

    val isRunning: Boolean get() = loopJob?.isActive == true

    /** Тест-only — забирает копию pending и очищает очередь без отправки на бэкенд. */
    internal suspend fun drainForTest(): List<ClientJobMetricsEntry> = mutex.withLock {
        val copy = pending.toList()
        pending.clear()
        copy
    }

    companion object {
        private const val PLATFORM: String = "android"
    }
}
