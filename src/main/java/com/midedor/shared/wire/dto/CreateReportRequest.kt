/*
 * Serializable report payload: target type and id plus a reason, all required.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateReportRequest(
    val targetType: ReportTargetType,
    val targetId: String,
    val reason: String
)
