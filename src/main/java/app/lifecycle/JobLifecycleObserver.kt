/*
 * Starts background work when the lifecycle owner reaches onStart and stops it at onStop: the job
 * runner, the metrics flush loop, the optional sync flush loop and the foreground auth task. Each
 * piece of work keeps its job in a field on its owner. onStop cancels that job and clears the
 * field, so the next onStart sees null and creates a fresh one. AdminPanel.isForeground is set to
 * true in onStart and false in onStop.
 */
package app.lifecycle

import G6.A
import G6.x_2
import O6.d_2
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.admin.AdminPanel
import app.auth.AuthRepository
import app.metrics.ClientJobMetricsBatcher
import app.metrics.FlushLoop
import app.metrics.MetricsBatcher
import app.metrics.MetricsFlushLoop
import app.session.DataValueResult
import app.session.ForegroundAuthTask
import app.util.IntFieldAppender
import kotlin.coroutines.g_2

public class JobLifecycleObserver internal constructor(
    private val jobManager: JobManager,
    private val metricsCollector: ClientJobMetricsBatcher,
    private val authRepository: AuthRepository,
    private val syncWorker: MetricsBatcher?
) : DefaultLifecycleObserver {
    private val scope = x_2.a(g_2.d(A.d(), d_2.o))
    override fun onStart(owner: LifecycleOwner) {
        AdminPanel.isForeground = true
        // If pruning fails, the error is logged and onStart still starts the runner and the loops.
        try {
            // Drop completed jobs older than seven days.
            val cutoff = System.currentTimeMillis() - 604_800_000L
            jobManager.repository.pruneCompleted(cutoff)
        } catch (e: Exception) {
            IntFieldAppender.logWithPrefix("pruneCompleted failed: ", e.message, "JobManager")
        }
        jobManager.startRunner()
        val metricsFlow = metricsCollector.flushJob
        // A new flush loop is created only when none exists or the old one is no longer active, so
        // repeated onStart calls do not add a second one.
        if (metricsFlow == null || !metricsFlow.isActive) {
            metricsCollector.flushJob = A.r(
                scope,
                null,
                null,
                MetricsFlushLoop(metricsCollector, null),
                3
            )
        }
        if (syncWorker != null) {
            val syncFlow = syncWorker.flushJob
            // This is true when there is no sync flush job or it has stopped, and only then is a
            // new one created.
            val isActive = syncFlow == null || !syncFlow.isActive
            if (isActive) {
                val newFlow = A.r(
                    scope,
                    null,
                    null,
                    FlushLoop(syncWorker, null),
                    3
                )
                syncWorker.flushJob = newFlow
            }
        }
        // Unlike the flush loops, the auth task is always cancelled and replaced on every start.
        DataValueResult.foregroundJob?.cancel(null)
        DataValueResult.foregroundJob = A.r(
            scope,
            d_2.o,
            null,
            ForegroundAuthTask(authRepository, null),
            2
        )
    }
    override fun onStop(owner: LifecycleOwner) {
        AdminPanel.isForeground = false
        val runner = jobManager.runner
        runner.runJob?.cancel(null)
        // Clearing the field after cancelling lets the null check in startRunner create a new loop
        // on the next start.
        runner.runJob = null
        metricsCollector.flushJob?.cancel(null)
        metricsCollector.flushJob = null
        if (syncWorker != null) {
            syncWorker.flushJob?.cancel(null)
            syncWorker.flushJob = null
        }
        DataValueResult.foregroundJob?.cancel(null)
        DataValueResult.foregroundJob = null
    }
}
