/*
 * Groups client timing samples into one serializable batch, kept in list order.
 */
package app.metrics

import kotlinx.serialization.Serializable

@Serializable
data class ClientPerfBatch(
    val entries: List<ClientPerfEntry>,
)
