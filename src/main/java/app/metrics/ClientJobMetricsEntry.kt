package app.metrics

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * One client-side job outcome event.
 */
@Serializable
data class ClientJobMetricsEntry(
    val type: String,
    @Required val platform: String = "android",
    val outcome: String,
    val attempt: Int? = null,
    val errorKind: String? = null,
    val durationSec: Double? = null,
)
