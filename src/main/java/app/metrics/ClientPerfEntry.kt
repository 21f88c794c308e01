package app.metrics

import kotlinx.serialization.Serializable

/**
 * One client-observed timing sample; all phase fields are nullable.
 */
@Serializable
data class ClientPerfEntry(
    val metricKind: String,
    val platform: String = "android",
    val endpointClass: String? = null,
    val network: String? = null,
    val durationMs: Int? = null,
    val dnsMs: Int? = null,
    val tcpMs: Int? = null,
    val tlsMs: Int? = null,
    val ttfbMs: Int? = null,
    val ok: Boolean? = null,
)
