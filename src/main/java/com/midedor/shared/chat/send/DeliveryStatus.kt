/*
 * Delivery states for one message, each keyed by messageId; only Sent adds a serverId and only
 * Failed adds a cause.
 */
package com.midedor.shared.chat.send

/**
 * Stan dostarczenia wiadomości: pending, sending, sent lub failed.
 */
sealed interface DeliveryStatus {
    val messageId: String

    data class Pending(override val messageId: String) : DeliveryStatus

    data class Sending(override val messageId: String) : DeliveryStatus

    /**
     * serverId sits beside the local messageId rather than replacing it.
     */
    data class Sent(override val messageId: String, val serverId: String) : DeliveryStatus

    data class Failed(override val messageId: String, val cause: Throwable) : DeliveryStatus
}
