package app.jobs2

import app.jobs.CrashReportJob
import app.jobs.Job2
import app.jobs.MediaUploadJob
import app.jobs.MessageSendJob
import app.jobs.OtpVerificationPollJob
import app.jobs.PushTokenRegistrationJob
import app.jobs.ReactionJob
import app.jobs.ReadMarkerJob

/**
 * Shared helpers for the jobs layer.
 *
 *   - [JobUtils.classifyError]: map a failure string to a crash-report bucket.
 *   - [JobUtils.jobTypeName]: variant name stored in the `jobs.type` column.
 *   - [JobUtils.enabled] / [JobUtils.clock]: kill switch and clock hooks.
 */
internal object JobUtils {

    /**
     * Process-wide kill switch for the job system.
     */
    @Volatile
    var enabled: Boolean = true

    /**
     * Clock source for job timestamps. Defaults to wall-clock; tests may
     * replace it.
     */
    @Volatile
    var clock: () -> Long = { System.currentTimeMillis() }

    /**
     * Map an error string to a crash-report bucket. The input may be an
     * exception message, a typed error's `error` field, or a raw HTTP status
     * prefix — matching is case-insensitive and substring-based so `"HTTP 401"`,
     * `"status=401"`, and `"401 Unauthorized"` all bucket to `"401"`.
     *
     * Classification priority (first match wins):
     *   1. `401` / `unauthorized`            → `401`
     *   2. `403` / `forbidden`               → `403`
     *   3. `404`                             → `404`
     *   4. `422`                             → `422`
     *   5. `429` / `rate limit`              → `429`
     *   6. `5xx` (three-digit 500–599)       → `5xx`
     *   7. network keywords                  → `network`
     *   8. `uncaught`                        → `uncaught`
     *   9. `retry exhausted`                 → `retry_exhausted`
     *  10. anything else                     → `unknown`
     */
    fun classifyError(message: String): String {
        // Lowercasing lets "Unauthorized" and "FORBIDDEN" match; digits are unaffected.
        val lower = message.lowercase()
        // First match wins, so "HTTP 503 read timeout" buckets to 5xx, not network. The 5xx regex
        // matches anywhere in the text, so "port 5432" buckets to 5xx; the "io" check only
        // matches at the start of a word, so "java.io" and "IOException" bucket to network.
        return when {
            "401" in lower || "unauthorized" in lower -> "401"
            "403" in lower || "forbidden" in lower -> "403"
            "404" in lower -> "404"
            "422" in lower -> "422"
            "429" in lower || "rate limit" in lower -> "429"
            "5xx" in lower || lower.contains(Regex("""5[0-9]{2}""")) -> "5xx"
            "timeout" in lower || "connect" in lower || "network" in lower ||
                "socket" in lower || lower.contains(Regex("""\bio""")) -> "network"
            "uncaught" in lower -> "uncaught"
            "retry exhausted" in lower -> "retry_exhausted"
            else -> "unknown"
        }
    }

    /**
     * Stable variant name for [job], persisted in `jobs.type`. The payload
     * blob carries the serialized [Job2] itself, so decoding never relies on
     * this column.
     */
    fun jobTypeName(job: Job2): String = when (job) {
        is MediaUploadJob -> "media_upload"
        is MessageSendJob -> "message_send"
        is ReactionJob -> "reaction"
        is ReadMarkerJob -> "read_marker"
        is CrashReportJob -> "crash_report"
        is PushTokenRegistrationJob -> "push_token_registration"
        is OtpVerificationPollJob -> "otp_verification_poll"
    }
}
