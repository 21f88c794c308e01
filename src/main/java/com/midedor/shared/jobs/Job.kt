package com.midedor.shared.jobs

import kotlinx.serialization.Serializable

/**
 * A persisted unit of background work. Subtypes are stored polymorphically by their
 * @SerialName (message_send, media_upload, reaction, ...).
 */
@Serializable
sealed interface Job {
    val priority: JobPriority
    val constraints: Set<JobConstraint>
    val maxAttempts: Int
    val idempotencyKey: String?
}
