/*
 * Job recording the last message read in a channel, serialized under the name read_marker. By
 * default it is low priority, needs the network and allows five attempts.
 */
package app.jobs

import app.ui.login.LayoutUtils
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("read_marker")
public data class ReadMarkerJob internal constructor(
    public val channelId: String,
    public val lastMessageId: String,
    public override val priority: Priority = Priority.LOW,
    public override val constraints: Set<JobConstraint> = LayoutUtils.singletonSet(JobConstraint.RequireNetwork),
    public override val maxAttempts: Int = 5,
    public override val idempotencyKey: String? = "read_${channelId}_$lastMessageId"
) : Job2
