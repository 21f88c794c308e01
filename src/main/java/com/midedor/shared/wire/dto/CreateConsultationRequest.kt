/*
 * Serializable consultation request payload; preferredDate and message may be omitted and then
 * decode as null.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateConsultationRequest(
    val name: String,
    val contact: String,
    val preferredDate: String? = null,
    val topic: String,
    val message: String? = null
)
