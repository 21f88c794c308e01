/*
 * Declares a serializable job that holds one email address plus scheduling defaults: low priority
 * and a network requirement.
 */
package com.midedor.shared.jobs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * maxAttempts defaults to 60 * 4 * 60 = 14400, and the default idempotencyKey includes the email,
 * so two jobs for the same address carry identical keys.
 */
@Serializable
@SerialName("otp_verification_poll")
data class OtpVerificationPollJob(
    val email: String,
    override val priority: JobPriority = JobPriority.LOW,
    override val constraints: Set<JobConstraint> = setOf(JobConstraint.RequireNetwork),
    override val maxAttempts: Int = 60 * 4 * 60,
    override val idempotencyKey: String? = "otp_poll_$email",
) : Job
