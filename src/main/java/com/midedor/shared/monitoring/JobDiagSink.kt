package com.midedor.shared.monitoring

/**
 * Dev-only indirection over the runner's structured-log decision points. Each runner event is a
 * typed call carrying shape data (job type, attempt, error, duration, backoff). All handlers
 * default to no-ops and the enabled provider defaults to `false`.
 */
object JobDiagSink {
    @Volatile
    var isEnabledProvider: () -> Boolean = { false }

    @Volatile
    var onStartedHandler: (jobType: String, attempt: Int) -> Unit = { _, _ -> }

    @Volatile
    var onSuccessHandler: (jobType: String, durationMs: Long) -> Unit = { _, _ -> }

    @Volatile
    var onRetryHandler: (jobType: String, attempt: Int, error: String, backoffMs: Long) -> Unit =
        { _, _, _, _ -> }

    @Volatile
    var onPermanentHandler: (jobType: String, error: String) -> Unit = { _, _ -> }

    /**
     * The provider is re-evaluated on every read, so a toggle takes effect immediately.
     */
    val isEnabled: Boolean
        get() = isEnabledProvider()

    /**
     * These methods do not consult isEnabled. Callers must check it, or the installed handler runs
     * regardless.
     */
    fun onStarted(
        jobType: String,
        attempt: Int,
    ) = onStartedHandler(jobType, attempt)

    fun onSuccess(
        jobType: String,
        durationMs: Long,
    ) = onSuccessHandler(jobType, durationMs)

    fun onRetry(
        jobType: String,
        attempt: Int,
        error: String,
        backoffMs: Long,
    ) = onRetryHandler(jobType, attempt, error, backoffMs)

    fun onPermanent(
        jobType: String,
        error: String,
    ) = onPermanentHandler(jobType, error)
}
