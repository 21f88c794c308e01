package app.jobs2

import app.cache.queries.Jobs
import app.jobs.ChatJobExecutor
import app.jobs.Job2

/** Runs [job] for [row] on the configured executor. */
internal suspend fun runJobCoroutine(
    config: JobRunConfig,
    row: Jobs,
    job: Job2,
): JobResult {
    val executor = config.executor
    // Throws ClassCastException unless the configured executor is a ChatJobExecutor.
    return (executor as ChatJobExecutor).runJob(row, job)
}
