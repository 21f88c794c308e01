package com.midedor.shared.jobs.runner

/**
 * Outcome of one execution of a job.
 */
sealed interface JobResult {
    data object Success : JobResult

    /** A retriable failure with a human-readable [error] string. */
    data class Retry(val error: String) : JobResult

    /** A non-retriable failure with a human-readable [error] string. */
    data class Permanent(val error: String) : JobResult
}
