/*
 * Holds one consultation request as a serializable record, with its dates kept as plain strings.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from input when decoding, so a missing status becomes
 * pending and missing optional texts become null.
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
    val updatedAt: String,
)
