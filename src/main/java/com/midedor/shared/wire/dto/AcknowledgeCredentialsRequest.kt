package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/**
 * Request body acknowledging that credentials were received.
 * `acknowledged` defaults to true.
 */
@Serializable data class AcknowledgeCredentialsRequest(
    val acknowledged: Boolean = true,
)
