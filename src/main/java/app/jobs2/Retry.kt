package app.jobs2

/** A retriable failure with a human-readable [error] string. */
data class Retry(val error: String) : JobResult
