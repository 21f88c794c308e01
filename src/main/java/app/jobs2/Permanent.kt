package app.jobs2

/** A non-retriable failure with a human-readable [error] string. */
data class Permanent(val error: String) : JobResult
