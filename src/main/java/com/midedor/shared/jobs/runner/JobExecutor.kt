package com.midedor.shared.jobs.runner

import com.midedor.shared.db.Jobs
import com.midedor.shared.jobs.Job

/**
 * Bridge between the runner and the executors that do the actual work for a job. It receives
 * the stored row together with its deserialised payload and reports the outcome as a [JobResult].
 *
 * Implementations must be reentrant w.r.t. the same `row.id`: a row left in `started` for longer
 * than [JobRepository.STALE_STARTED_CUTOFF_MS] is selected again by
 * [JobRepository.selectNextRunnable], so execute() may run more than once for the same row.
 * Work that is not naturally idempotent should rely on [Job.idempotencyKey].
 */
interface JobExecutor {
    /**
     * row.id stays the same across retries. payload is the already-decoded Job, so implementations
     * need not parse row.payload themselves.
     */
    suspend fun execute(row: Jobs, payload: Job): JobResult
}
