/*
 * Holds optional media details such as duration, waveform samples, file name, size, MIME type,
 * dimensions and a thumbnail URL; all default to null, so any may be omitted.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.shared.wire.dto.SendMediaMetadataDto")
data class SendMediaMetadataDto(
    val durationMs: Long? = null,
    val waveform: List<Float>? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val mimeType: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnailUrl: String? = null,
)
