package app.jobs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Push token registration job.
 * 
 * ## Purpose
 * Registers the device push token.
 * 
 * ## Priority
 * HIGH
 * 
 * ## Constraints
 * - Requires network
 * 
 * @property token Push token
 * @property deviceId Device identifier
 * @property deviceName Device name
 */
@Serializable
@SerialName("push_token_registration")
data class PushTokenRegistrationJob(
    val token: String,
    val deviceId: String,
    val deviceName: String,
    override val priority: Priority = Priority.HIGH,
    override val constraints: Set<JobConstraint> = setOf(JobConstraint.RequireNetwork),
    override val maxAttempts: Int = 10,
    override val idempotencyKey: String? = "push_token_$token"
) : Job2
