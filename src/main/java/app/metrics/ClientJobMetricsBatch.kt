/*
 * Serializable upload payload whose entries each use the hand-written entry serializer, written
 * under a fixed serial name.
 */
package app.metrics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.shared.jobs.metrics.ClientJobMetricsBatch")
data class ClientJobMetricsBatch(
    val entries: List<@Serializable(with = ClientJobMetricsEntrySerializer::class) ClientJobMetricsEntry>,
)
