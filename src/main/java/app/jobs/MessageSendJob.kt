package app.jobs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a pending message send operation persisted in the job queue.
 *
 * @param channelId   Target channel ID.
 * @param content     Message body text.
 * @param replyToId   Optional ID of the message to reply to (null if not a reply).
 * @param optimisticMessageId Local message ID; also the default idempotency key.
 * @param clientNonce Client-generated nonce.
 */
@Serializable
@SerialName("message_send")
data class MessageSendJob(
    val channelId: String,
    val content: String,
    val replyToId: String?,
    val optimisticMessageId: String,
    val clientNonce: String,
    override val priority: Priority = Priority.NORMAL,
    override val constraints: Set<JobConstraint> = setOf(JobConstraint.RequireNetwork),
    override val maxAttempts: Int = 10,
    override val idempotencyKey: String? = optimisticMessageId,
) : Job
