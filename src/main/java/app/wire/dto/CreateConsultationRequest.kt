/*
 * Serializable consultation input; preferredDate and message may be omitted and default to null.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateConsultationRequest(
    val name: String,
    val contact: String,
    val preferredDate: String? = null,
    val topic: String,
    val message: String? = null
)
