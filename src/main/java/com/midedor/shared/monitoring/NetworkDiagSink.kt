package com.midedor.shared.monitoring

import io.ktor.util.AttributeKey

/**
 * Dev-only indirection over Ktor request-lifecycle logging. The enabled provider defaults to
 * `false` and all handlers default to no-ops.
 */
object NetworkDiagSink {
    @Volatile
    var isEnabledProvider: () -> Boolean = { false }

    @Volatile
    var onResponseHandler: (method: String, path: String, status: Int, ms: Long) -> Unit =
        { _, _, _, _ -> }

    @Volatile
    var onTransportFailureHandler: (method: String, path: String, errorName: String) -> Unit =
        { _, _, _ -> }

    /** Typed per-call attribute key used to carry the round-trip start timestamp from the send phase. */
    val RequestStartTimeKey: AttributeKey<Long> = AttributeKey("NetworkDiagSink.RequestStartMs")

    /**
     * Re-evaluated on every read rather than cached.
     */
    val isEnabled: Boolean
        get() = isEnabledProvider()

    /**
     * This does not check isEnabled itself. The handler runs whenever this is called.
     */
    fun onResponse(
        method: String,
        path: String,
        status: Int,
        ms: Long,
    ) = onResponseHandler(method, path, status, ms)

    fun onTransportFailure(
        method: String,
        path: String,
        errorName: String,
    ) = onTransportFailureHandler(method, path, errorName)
}
