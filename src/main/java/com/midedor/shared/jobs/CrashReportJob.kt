/*
 * A serializable job, tagged "crash_report", that carries a crash payload as JSON text, defaulting
 * to high priority, network required and five attempts.
 */
package com.midedor.shared.jobs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("crash_report")
data class CrashReportJob(
    val payloadJson: String,
    override val priority: JobPriority = JobPriority.HIGH,
    override val constraints: Set<JobConstraint> = setOf(JobConstraint.RequireNetwork),
    override val maxAttempts: Int = 5,
    override val idempotencyKey: String? = null,
) : Job
