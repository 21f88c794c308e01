/*
 * Request body that reports a target, given by its type and id, with a reason.
 */
package app.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.shared.wire.dto.CreateReportRequest")
data class CreateReportRequest(
    val targetType: MessageTargetType,
    val targetId: String,
    val reason: String,
)
