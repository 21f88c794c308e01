package app.jobs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a background job that polls whether an email has been verified via OTP.
 *
 * @param email The email address awaiting verification.
 */
@Serializable
@SerialName("otp_verification_poll")
data class OtpVerificationPollJob(
    val email: String,
    override val priority: Priority = Priority.LOW,
    override val constraints: Set<JobConstraint> = setOf(JobConstraint.RequireNetwork),
    override val maxAttempts: Int = 14400,
    override val idempotencyKey: String? = "otp_poll_$email",
) : Job
