/*
 * Owns the job store and the run configuration. enqueue writes jobs to the store, and startRunner
 * puts a JobRunLoop job into runner.runJob.
 */
package app.lifecycle

import G6.A
import G6.x_2
import O6.d_2
import android.util.Log
import app.jobs.Job2
import app.jobs2.JobRunConfig
import app.jobs2.JobRunLoop
import app.jobs2.JobStore
import kotlin.coroutines.g_2

public class JobManager internal constructor(
    public val repository: JobStore,
    public val runner: JobRunConfig
) {
    private val scope = x_2.a(g_2.d(A.d(), d_2.o))
    /**
     * Returns the stored job's id, or -1 when the store fails; failures are logged.
     */
    public fun enqueue(job: Job2): Long =
        try {
            repository.enqueue(job)
        } catch (e: Exception) {
            Log.e("JobManager", "Failed to enqueue job: ${e.message}")
            -1L
        }
    public fun startRunner() {
        val runJob = runner.runJob
        // Nothing is started while the current run job is still active, so calling this on every
        // onStart does not create a second loop.
        if (runJob == null || !runJob.isActive) {
            runner.runJob = A.r(scope, null, null, JobRunLoop(runner, null), 3)
        }
    }
}
