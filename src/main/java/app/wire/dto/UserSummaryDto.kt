/*
 * Carries a user summary with a required id, while name and avatarUrl default to null when absent.
 */
package app.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.shared.wire.dto.UserSummaryDto")
data class UserSummaryDto(
    val id: String,
    val name: String? = null,
    val avatarUrl: String? = null,
)
