/*
 * A queued text frame with an optional tracking id and a failure count that starts at zero.
 */
package com.midedor.shared.data.websocket

internal data class PendingFrame(
    val text: String,
    val trackingId: String?,
    val failureCount: Int = 0,
)
