/*
 * Groups a list of ClientPerfEntry values into one batch that kotlinx.serialization can encode and
 * decode.
 */
package com.midedor.shared.jobs.metrics

import kotlinx.serialization.Serializable

/**
 * An empty entries list is allowed; nothing here checks for it.
 */
@Serializable
public data class ClientPerfBatch(
    val entries: List<ClientPerfEntry>,
)
