/*
 * Serializable consultation request holding the requester's details, topic, status and timestamps.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

/**
 * Absent optional fields decode as null, and a missing status decodes as "pending".
 */
@Serializable
data class ConsultationRequestDto(
    val id: String,
    val userId: String,
    val name: String,
    val contact: String,
    val preferredDate: String? = null,
    val topic: String,
    val message: String? = null,
    val status: String = "pending",
    val adminNotes: String? = null,
    val createdAt: String,
    val updatedAt: String
)
