package com.midedor.shared.jobs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sends a read receipt for a specific channel with the latest read message ID.
 * Low priority by default.
 */
@Serializable
@SerialName("read_marker")
data class ReadMarkerJob(
    val channelId: String,
    val lastMessageId: String,
    override val priority: JobPriority = JobPriority.LOW,
    override val constraints: Set<JobConstraint> = setOf(JobConstraint.RequireNetwork),
    override val maxAttempts: Int = 5,
    /** defaults to one key per (channel, message) */
    override val idempotencyKey: String? = "read_${channelId}_${lastMessageId}",
) : Job
