package app.jobs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reaction job for adding/removing emoji reactions.
 * 
 * ## Priority
 * LOW
 * 
 * ## Constraints
 * - Requires network
 * 
 * ## Idempotency
 * Uses message ID + emoji + action as key.
 * 
 * @property messageId Message ID to react to
 * @property channelId Channel ID
 * @property emoji Emoji
 * @property add true to add reaction, false to remove
 */
@Serializable
@SerialName("reaction")
data class ReactionJob(
    val messageId: String,
    val channelId: String,
    val emoji: String,
    val add: Boolean,
    override val priority: Priority = Priority.LOW,
    override val constraints: Set<JobConstraint> = setOf(JobConstraint.RequireNetwork),
    override val maxAttempts: Int = 5,
    override val idempotencyKey: String? = "${messageId}_${emoji}_${if (add) "add" else "remove"}"
) : Job2
