/*
 * Groups many client job metric entries into one serializable payload.
 */
package com.midedor.shared.jobs.metrics

import kotlinx.serialization.Serializable

@Serializable
data class ClientJobMetricsBatch(
    val entries: List<ClientJobMetricsEntry>,
)
