package com.midedor.shared.jobs.runner

import kotlin.text.Regex

/**
 * Maps a failure message to a coarse error class: an HTTP status bucket, `network`,
 * `uncaught`, `retry_exhausted` or `unknown`. Checks run in order, first match wins.
 */
private fun classifyError(error: String): String {
    // Matching is by substring and the first match wins. For example, "503 timeout" gives "5xx"
    // because status checks come first. "io" also matches inside words like "session".
    val lower = error.lowercase()
    return when {
        "401" in lower || "unauthorized" in lower -> "401"
        "403" in lower || "forbidden" in lower -> "403"
        "404" in lower -> "404"
        "422" in lower -> "422"
        "429" in lower || "rate limit" in lower -> "429"
        "5xx" in lower || Regex("5[0-9]{2}").containsMatchIn(lower) -> "5xx"
        "timeout" in lower ||
            "connect" in lower ||
            "network" in lower ||
            "socket" in lower ||
            "io" in lower -> "network"
        "uncaught" in lower -> "uncaught"
        "retry exhausted" in lower -> "retry_exhausted"
        else -> "unknown"
    }
}
