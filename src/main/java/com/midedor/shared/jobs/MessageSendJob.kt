/*
 * Serializable job, tagged "message_send", that sends content to a channel, optionally as a reply
 * to another message.
 */
package com.midedor.shared.jobs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("message_send")
data class MessageSendJob(
    val channelId: String,
    val content: String,
    val replyToId: String?,
    val optimisticMessageId: String,
    val clientNonce: String,
    override val priority: JobPriority = JobPriority.NORMAL,
    override val constraints: Set<JobConstraint> = setOf(JobConstraint.RequireNetwork),
    override val maxAttempts: Int = 10,
    override val idempotencyKey: String? = optimisticMessageId,
) : Job
