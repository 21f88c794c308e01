/*
 * Holds optional media details for a message in kotlinx serialization form; every field defaults
 * to null, so a payload may leave out any key.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class MediaMetadataDto(
    val durationMs: Long? = null,
    val waveform: List<Float>? = null,
    val thumbnailUrl: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val fileSize: Long? = null,
    val forwardedFrom: String? = null,
    val originalMessageId: Long? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val transcription: TranscriptionDto? = null,
    val linkPreview: LinkPreviewDto? = null,
) {
    /**
     * Alias of fileSize; as a getter without a backing field it is not serialized and always
     * returns the current fileSize.
     */
    val sizeBytes: Long? get() = fileSize
}
