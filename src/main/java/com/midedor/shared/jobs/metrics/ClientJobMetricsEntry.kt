/*
 * One serializable metric record; type, platform and outcome are required, while the rest default
 * to null when omitted.
 */
package com.midedor.shared.jobs.metrics

import kotlinx.serialization.Serializable

@Serializable
data class ClientJobMetricsEntry(
    val type: String,
    val platform: String,
    val outcome: String,
    val attempt: Int? = null,
    val errorKind: String? = null,
    val durationSec: Double? = null,
)
