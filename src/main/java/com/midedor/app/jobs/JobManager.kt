package com.midedor.app.jobs

import android.util.Log
import com.midedor.shared.jobs.Job
import com.midedor.shared.jobs.runner.JobRepository
import com.midedor.shared.jobs.runner.JobRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Facade pubblica per il sistema di jobs.
 *
 * Responsabilità:
 * - Enqueue di nuovi job
 * - Start/stop del runner COORDINATO con il lifecycle dell'app
 *   (vedi `JobAppLifecycle` — chiamato su onStart/onStop)
 * - Periodic foreground pruning di job COMPLETED vecchi (via [pruneCompleted])
 *
 * Flusso tipico:
 * ```kotlin
 * jobManager.enqueue(Job(type = PHOTO_UPLOAD, payload = "..."))
 * ```
 */
class JobManager(
    val repo: JobRepository,
    private val runner: JobRunner,
) {

    companion object {
        private const val TAG = "JobManager"

        /** Prune COMPLETED rows older than 7 days on every foreground (see pruneCompleted). */
        private const val PRUNE_OLDER_THAN_MS: Long = 7L * 24 * 60 * 60 * 1_000
    }

    /**
     * Runner coroutines live here; stop() never cancels this scope, so start() can reuse it after
     * each background cycle.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Enqueue di un nuovo job.
     *
     * @return id restituito dal repository, oppure `-1` se l'enqueue fallisce.
     */
    fun enqueue(job: Job): Long =
        try {
            // Any exception becomes -1, so callers must check the returned id instead of catching.
            repo.enqueue(job)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enqueue job: ${e.message}")
            -1L
        }

    /** Start il polling. Di solito chiamato da [JobAppLifecycle]. */
    fun start() {
        Log.d(TAG, "JobManager.start()")
        runner.start(scope)
    }

    /** Stop il polling — diventa idle finché non [start] di nuovo. */
    fun stop() {
        Log.d(TAG, "JobManager.stop()")
        runner.stop()
    }

    /**
     * Foreground-only GC for completed `jobs` rows. Deletes COMPLETED
     * rows older than [PRUNE_OLDER_THAN_MS]. Called by [JobAppLifecycle]
     * on foreground, BEFORE runner.start. Failures are only logged.
     */
    fun pruneCompleted() {
        try {
            // With now = 1,000,000,000,000 ms and 604,800,000 ms for 7 days, the threshold is
            // 999,395,200,000; older COMPLETED rows are deleted.
            val threshold = System.currentTimeMillis() - PRUNE_OLDER_THAN_MS
            repo.deleteOldCompleted(threshold)
        } catch (e: Exception) {
            Log.w(TAG, "pruneCompleted failed: ${e.message}")
        }
    }

    /**
     * Read from the runner on each access; JobManager keeps no flag of its own.
     */
    val isRunning: Boolean get() = runner.isRunning
}
