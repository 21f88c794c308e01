package com.midedor.shared.domain.model

/**
 * transcription holds only the transcribed text.
 */
data class MediaMetadata(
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
    val transcription: String? = null,
    val linkPreview: LinkPreview? = null,
)
