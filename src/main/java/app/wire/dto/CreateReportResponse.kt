/*
 * Every field is nullable with a null default, so decoding still succeeds when any response key is
 * absent.
 */
package app.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.shared.wire.dto.CreateReportResponse")
data class CreateReportResponse(
    val id: String? = null,
    val status: String? = null,
    val createdAt: String? = null,
)
