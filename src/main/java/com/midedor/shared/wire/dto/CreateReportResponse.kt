/*
 * Serializable reply whose id, status and createdAt default to null when missing from input.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateReportResponse(
    val id: String? = null,
    val status: String? = null,
    val createdAt: String? = null,
)
