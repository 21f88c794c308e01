package com.midedor.shared.jobs.runner

import com.midedor.shared.jobs.JobBackoff
import com.midedor.shared.jobs.metrics.ClientJobMetricsCollector
import com.midedor.shared.monitoring.JobDiagSink
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlin.text.Regex

/**
 * Polling job runner.
 *
 * All time-based DB writes use the time provided by the injected [nowMs] lambda.
 *
 * The polling loop is driven by the scope passed into [start]; it runs while that
 * scope is active or until [stop] is called.
 */
class JobRunner(
    private val repo: JobRepository,
    private val executor: JobExecutor,
    private val constraintsObserver: JobConstraintsObserver,
    private val pollIntervalMs: Long = 5_000L,
    private val nowMs: () -> Long = repo.nowMs,
    /**
     * Optional callback invoked when a job permanently fails (Permanent result or
     * retry exhaustion).  The first argument is the job type string, and the second
     * is a human-readable error string.
     */
    val onPermanentFailure: ((jobType: String, error: String) -> Unit)? = null,
    private val metricsCollector: ClientJobMetricsCollector? = null,
    /**
     * Hard ceiling on individual job execution time. If a handler exceeds this
     * duration, the job is treated as a Retry failure.
     */
    private val jobTimeoutMs: Long = 650_000L
) {
    @Volatile private var loopJob: Job? = null

    /**
     * Starts the polling loop on [scope].  Idempotent — a second call is a no-op if
     * the loop is already active.
     */
    fun start(scope: CoroutineScope) {
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            while (isActive) {
                val constraints = constraintsObserver.snapshot()
                val row = repo.selectNextRunnable(constraints)
                if (row == null) {
                    // The loop sleeps only when nothing is runnable; after handling a row it polls
                    // again at once.
                    delay(pollIntervalMs)
                    continue
                }
                val payload = repo.deserializePayload(row)
                if (payload == null) {
                    // Payload could not be deserialized — mark completed to avoid retrying it forever
                    repo.markCompleted(row.id)
                    continue
                }
                repo.markStarted(row.id)
                if (JobDiagSink.isEnabled) JobDiagSink.onStarted(row.type, row.attempts.toInt())
                val jobStartMs = nowMs()
                val result: JobResult = try {
                    // Wrap handler execution in a hard timeout ceiling. The timeout
                    // converts a runaway handler into a Retry failure so subsequent
                    // jobs run.
                    withTimeout(jobTimeoutMs) { executor.execute(row, payload) }
                } catch (e: TimeoutCancellationException) {
                    // Must stay ahead of the CancellationException clause because
                    // TimeoutCancellationException is a subclass of it, so swapping them would
                    // rethrow timeouts instead of retrying.
                    JobResult.Retry("job_timeout: exceeded ${jobTimeoutMs}ms ceiling")
                } catch (e: CancellationException) {
                    // Propagate real cancellation (e.g. parent scope tearing down)
                    // so cooperative cancellation contracts still work.
                    throw e
                } catch (e: Exception) {
                    // Any other handler exception becomes a Retry; a null message renders as
                    // "uncaught: null".
                    JobResult.Retry("uncaught: ${e.message}")
                }
                // One timestamp feeds both the duration and the retry schedule so they agree.
                val now = nowMs()
                val durationMs = now - jobStartMs
                when (result) {
                    is JobResult.Success -> {
                        repo.markCompleted(row.id)
                        // runCatching keeps a throwing metrics collector from ending the polling
                        // loop.
                        runCatching { metricsCollector?.recordSuccess(row.type, durationMs) }
                        if (JobDiagSink.isEnabled) JobDiagSink.onSuccess(row.type, durationMs)
                    }
                    is JobResult.Retry -> {
                        val preIncrementAttempt = row.attempts.toInt()
                        val newAttempts = preIncrementAttempt + 1
                        // Backoff is keyed on the attempt count before this failure, so a first
                        // failure (attempts 0) uses nextDelayMs(0).
                        val nextRetry = JobBackoff.nextDelayMs(preIncrementAttempt) + now
                        // Clamped so a negative delay from nextDelayMs never reaches delay() or
                        // the diag sink as a negative wait.
                        val backoffMs = (nextRetry - now).coerceAtLeast(0L)
                        repo.markFailed(row.id, result.error, nextRetry)
                        runCatching {
                            metricsCollector?.recordRetry(row.type, newAttempts, classifyError(result.error))
                        }
                        if (JobDiagSink.isEnabled) JobDiagSink.onRetry(row.type, newAttempts, result.error, backoffMs)
                        // Counts the attempt just failed: with max_attempts 3 and row.attempts 2,
                        // newAttempts is 3 and the job is reported exhausted here.
                        if (newAttempts >= row.max_attempts.toInt()) {
                            onPermanentFailure?.invoke(row.type, "retry exhausted: ${result.error}")
                            runCatching { metricsCollector?.recordFailed(row.type, "retry_exhausted", durationMs) }
                            if (JobDiagSink.isEnabled) JobDiagSink.onPermanent(row.type, "retry exhausted: ${result.error}")
                        }
                        // Waits the shorter of poll interval and backoff; e.g. poll 5000ms,
                        // backoff 1000ms waits 1000ms.
                        delay(minOf(pollIntervalMs, backoffMs))
                    }
                    is JobResult.Permanent -> {
                        repo.markCompleted(row.id)
                        // The error stays on the completed row, so a refused media message shows failed.
                        repo.markFailed(row.id, result.error, now)
                        onPermanentFailure?.invoke(row.type, result.error)
                        runCatching { metricsCollector?.recordFailed(row.type, classifyError(result.error), durationMs) }
                        if (JobDiagSink.isEnabled) JobDiagSink.onPermanent(row.type, result.error)
                    }
                }
            }
        }
    }

    /** Stops the polling loop if running. */
    fun stop() {
        loopJob?.cancel()
        // Clearing the reference lets a later start() launch a new loop.
        loopJob = null
    }

    /** True while the polling loop is active. */
    val isRunning: Boolean get() = loopJob?.isActive == true
}

/**
 * Maps a failure message to a coarse error class: an HTTP status bucket, `network`,
 * `uncaught`, `retry_exhausted` or `unknown`. Checks run in order, first match wins.
 */
private fun classifyError(error: String): String {
    // Matching is by substring and the first match wins. For example, "503 timeout" gives "5xx"
    // because status checks come first. "io" matches only at a word start, as in "java.io".
    val lower = error.lowercase()
    return when {
        "401" in lower || "unauthorized" in lower -> "401"
        "403" in lower || "forbidden" in lower -> "403"
        "404" in lower -> "404"
        "422" in lower -> "422"
        "429" in lower || "rate limit" in lower -> "429"
        "5xx" in lower || Regex("(?<![0-9])5[0-9]{2}(?![0-9])").containsMatchIn(lower) -> "5xx"
        "timeout" in lower ||
            "connect" in lower ||
            "network" in lower ||
            "socket" in lower ||
            Regex("""\bio""").containsMatchIn(lower) -> "network"
        "uncaught" in lower -> "uncaught"
        "retry exhausted" in lower -> "retry_exhausted"
        else -> "unknown"
    }
}
