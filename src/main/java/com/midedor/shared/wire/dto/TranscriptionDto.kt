/*
 * Serializable record of transcribed text; language and createdAt default to null when missing
 * from input.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptionDto(
    val text: String,
    val language: String? = null,
    val createdAt: String? = null,
)
