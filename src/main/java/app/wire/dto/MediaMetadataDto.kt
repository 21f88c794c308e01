/*
 * Declares a serializable set of optional media attributes. Each property defaults to null, so any
 * subset may be absent when it is decoded.
 */
package app.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization records this serial name, not the Kotlin class name, in the descriptor and
 * in polymorphic type tags.
 */
@Serializable
@SerialName("com.example.shared.wire.dto.MediaMetadataDto")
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
)
