/*
 * Job carrying a crash report as a JSON string, serialized under the name crash_report. By default
 * it is high priority, needs the network, allows up to five attempts and has no idempotency key.
 */
package app.jobs

import app.ui.login.LayoutUtils
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("crash_report")
public data class CrashReportJob internal constructor(
    public val payloadJson: String,
    public override val priority: Priority = Priority.HIGH,
    public override val constraints: Set<JobConstraint> = LayoutUtils.singletonSet(JobConstraint.RequireNetwork),
    public override val maxAttempts: Int = 5,
    public override val idempotencyKey: String? = null
) : Job2
